package com.melrolia.safebox.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.melrolia.safebox.model.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailCacheTest {

    private MyCache newCache() {
        Context ctx = RuntimeEnvironment.getApplication();
        return new MyCache((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE));
    }

    @Test
    public void thumbnailOutlivesTheCacheThatStoredIt() {
        newCache().setBitmap2Cache("/storage/x/a.jpg", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 123);
        MyCache later = newCache();
        Bitmap back = later.getFromCache("/storage/x/a.jpg", 123);
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        // same path, other length: the file changed, no stale thumbnail
        assertNull(later.getFromCache("/storage/x/a.jpg", 124));
        later.deleteMyCache();
        assertNull(newCache().getFromDiskCache("/storage/x/a.jpg", 123));
    }

    @Test
    public void vaultThumbnailBytes() throws Exception {
        Bitmap big = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        byte[] png = BitmapUtils.Bitmap2Bytes(big);
        assertEquals(1000, BitmapUtils.Bytes2Bitmap(png).getWidth());
        // a video hidden without a thumbnail stores 10 zero bytes
        assertNull(BitmapUtils.Bytes2Bitmap(new byte[10]));

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "p.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(png);
        out.close();
        Bitmap thumb = BitmapUtils.CreateThumbnal460(photo.getPath());
        assertEquals(460, thumb.getWidth());
        assertEquals(368, thumb.getHeight());
        File text = new File(dir, "t.jpg");
        out = new FileOutputStream(text);
        out.write("not an image".getBytes());
        out.close();
        assertNull(BitmapUtils.CreateThumbnal460(text.getPath()));
    }
}
