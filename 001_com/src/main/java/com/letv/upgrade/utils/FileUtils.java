/*
 * Helpers for upgrade downloads. They turn a G3 JSON reply into URLs and measure free storage
 * minus margins set by UpgradeManager. They also find, and create when absent, download
 * directories on external storage or in the app cache, and delete files or whole trees.
 */
package com.letv.upgrade.utils;

import android.os.Environment;
import android.os.StatFs;

import com.letv.core.ContextProvider;
import com.letv.upgrade.manager.UpgradeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtils {
    /**
     * 解析G3下载地址列表, 解析不到时返回只含原地址的列表
     */
    public static List<String> parseG3Urls(String sourceData,
                                           String url) {
        String JSON_PAR_NODELIST = "nodelist";
        String JSON_PAR_LOCATION = "location";
        JSONObject jsonOb;
        JSONArray array;
        ArrayList<String> list;

        list = new ArrayList<String>();
        // Null, empty or whitespace-only input skips parsing and yields just the given url.
        if (sourceData == null || sourceData.trim().length() == 0) {
            list.add(url);
            return list;
        }

        // Input like {"nodelist":[{"location":"a"},{"location":"b"}]} yields [a, b]. Any error
        // stops the loop but keeps the locations already added, so a bad third node still leaves
        // the first two.
        try {
            jsonOb = new JSONObject(sourceData);
            array = jsonOb.getJSONArray(JSON_PAR_NODELIST);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = (JSONObject) array.get(i);
                String downloadUrl = jo.getString(JSON_PAR_LOCATION);
                list.add(downloadUrl);
            }
        } catch (Exception e) {

        }
        // A missing nodelist, an empty array or a failure on the first node all end here, with the
        // original url as the only entry.
        if (list.size() == 0) {
            list.add(url);
        }
        return list;
    }

    /**
     * 获取外置SD卡上的剩余空间(单位：byte)
     */
    public static long getExternalStorageSpareSpace() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Free bytes are block size times available blocks minus the margin. For example, 4096
            // × 1000 with a margin of 1000000 gives 3096000. A margin larger than the free space
            // gives a negative number, so a negative value does not only mean the card is
            // unmounted.
            return blockSize * availCount - UpgradeManager.getExternalSpaceMargin();
        } else {
            return -1L;
        }
    }

    /**
     * 获取内置内存存储卡上的剩余空间(单位：byte)
     */
    public static long getDataStorageSpareSpace() {
        File data = Environment.getDataDirectory();
        StatFs sf = new StatFs(data.getAbsolutePath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // Same arithmetic as the external case, but with the internal margin; the data directory
        // is assumed present, so there is no mounted check.
        return blockSize * availCount - UpgradeManager.getInternalSpaceMargin();
    }

    /**
     * 获取外置SD卡上的下载目录, 不存在时将创建它
     */
    public static File getExternalDownloadDir() {
        boolean isSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!isSDCardExist) {
            // The null result passes straight through getExternalDownloadFile, so callers must
            // handle the card being absent.
            return null;
        }
        File externalDownloadDir = new File(Environment.getExternalStorageDirectory(), UpgradeManager.getExternalDownloadDirPath());
        if (!externalDownloadDir.exists()) {
            externalDownloadDir.mkdirs();
        }
        return externalDownloadDir;
    }

    /**
     * 获取外置SD卡上的指定文件
     */
    public static File getExternalDownloadFile(String fileName) {
        File dir = getExternalDownloadDir();
        if (dir == null) {
            return null;
        }
        return new File(dir, fileName);
    }

    /**
     * 获取内置内存卡上的下载目录
     */
    public static File getInternalDownloadDir() {
        File internalDownloadDir = new File(ContextProvider.getApplicationContext().getCacheDir(), UpgradeManager.getInternalDownloadDirPath());
        if (!internalDownloadDir.exists()) {
            internalDownloadDir.mkdirs();
        }
        return internalDownloadDir;
    }

    /**
     * 获取内置内存卡上的指定文件
     */
    public static File getInternalDownloadFile(String fileName) {
        File dir = getInternalDownloadDir();
        if (dir == null) {
            return null;
        }
        return new File(dir, fileName);
    }

    /**
     * 删除指定文件或文件夹
     */
    public static void deleteFile(File file) {
        // A path that does not exist is ignored; a null argument throws.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // Children are removed first because a directory can be deleted only when empty; a
                // null listing skips them.
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }
                }
            }
            file.delete();
        }
    }
}
