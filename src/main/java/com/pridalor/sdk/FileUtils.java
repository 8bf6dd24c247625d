package com.pridalor.sdk;

import java.io.File;

/** The creative files that CacheManager keeps, in a folder of the app's files folder. */
public class FileUtils {

    public static File cacheFolder() {
        File folder = new File(ApplicationConstants.context.getFilesDir(), "pridalor");
        folder.mkdirs();
        return folder;
    }

    public static void deleteFiles() {
        for (File file : cacheFolder().listFiles()) {
            file.delete();
        }
    }
}
