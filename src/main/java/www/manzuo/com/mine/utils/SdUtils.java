/*
 * Reports whether external storage can be used as a cache by returning one of three status codes.
 * Storage must be mounted and have at least CACHE_SIZE whole megabytes available before
 * SD_CARD_AVAILABLE is returned.
 */
package www.manzuo.com.mine.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SdUtils {

    // SD卡可用
    public static final int SD_CARD_AVAILABLE = 101;

    // SD卡空间不足
    public static final int SD_CARD_SPACE_NOT_ENOUGH = 102;

    // SD卡不可用
    public static final int SD_CARD_NOT_AVAILABLE = 103;

    // SD卡的最小存储空间
    public static final long CACHE_SIZE = 10;

    // MB
    public static final int MB = 1024 * 1024;

    public static int getSDCardStatus(){
        int result = SD_CARD_AVAILABLE;
        boolean status = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (status) {
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(pathFile.getPath());// 此对象用于获取文件系统的详细信息。
            // Free space is computed in long arithmetic and divided by MB with integer truncation.
            // For example, 2000 blocks of 4096 bytes give 8192000 / 1048576 = 7, which is below 10
            // and so yields SD_CARD_SPACE_NOT_ENOUGH.
            long blockCount = statFs.getAvailableBlocks();
            // 每个block(扇区)sd卡大小
            long blocSize = statFs.getBlockSize();
            // SD卡内类可用存储空间
            long canUse = blockCount * blocSize / MB;
            if (canUse >= CACHE_SIZE) {
                result = SD_CARD_AVAILABLE;
            } else{
                result = SD_CARD_SPACE_NOT_ENOUGH;
            }
        } else{
            // Any state other than MEDIA_MOUNTED, including read-only media, counts as not
            // available.
            result = SD_CARD_NOT_AVAILABLE;
        }
        return result;
    }
}
