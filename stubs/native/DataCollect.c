/*
 * Stand-in for libDataCollect, the app maker's native key library (not available): CryptAsyn's
 * loadDefault() gives the hex X.509 RSA public key of the stand-in telemetry server
 * (stubs/com/melrolia/standin/TelemetryServer.java holds the private half). Built by the pom with gcc.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_melrolia_DataCollect_Common_Crypt_CryptAsyn_loadDefault(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env,
		"30820122300d06092a864886f70d01010105000382010f003082010a0282010100b8b76dd5194cd437f7067ed68c760606694c133293a4f614b5fc3f725c2c98f7d8fa434dd177f6e75616aea0c389001d9f1ff3a1db7b1c24dfc410885e0ae657d43ae713f5b7e8d88a4871ad99d1da5e33e19409e89d1d19701198707f63b2eb59bc528fa6973411b026cbb3779cec54584523d5468e4e11037eb2834a5c7e12b7feb2d01cf11b4a19ea7aa8982095009b8517fcda353ed149950f2a546c0bf77bc66e1e8e2b87e11c83d4a553fed5f90f5dd73efca0b541d4bc89466104d27738569e1e9b172ca9e1f2acacbe1fc4d4b036d2a375380c7043190d8a7282b283f80d534f08360ff34dcb605a4bbe8763ff84be17f7a2fed969cf78c3b81662d70203010001");
}
