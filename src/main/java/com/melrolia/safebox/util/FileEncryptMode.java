/*
 * Base for file encryption strategies in which every method does nothing and reports success, so
 * subclasses such as FileDES override each step.
 */
package com.melrolia.safebox.util;

import java.io.IOException;

public class FileEncryptMode {
    public boolean doEncryptFile(String filePath, String savePath) throws Exception{
        return true;
    }
    public boolean doDecryptFile(String filePath, String savePath)throws IOException{
        return true;
    }
    public void setCancel(){
        
    }
    public void onEnd(boolean isSuccess){
        
    }
}
