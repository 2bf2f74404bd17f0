/*
 * Copies a tree of bundled app assets into the app's private files directory so they can be read
 * as ordinary files. updatePluginResources stores the destination and the asset root, creates the
 * destination folder, then walks the asset tree recursively, creating folders and overwriting
 * files. A context must be set before any copy. getResourcePath builds the copied root's path from
 * the fields the last update stored.
 */
package com.rentarex.idrecoplugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ResourceManager
{
    public ResourceManager(@NonNull Context context)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);
        this.setContext(context);
    }

    public void setContext(@NonNull Context context)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);
        m_context = context;
    }

    /**
     * Synchronized so two updates cannot interleave their writes to the shared path fields. mkdir
     * makes only one level, so an assetFolder with missing parents is not created; its failure is
     * ignored here and shows up as failed copies.
     */
    public synchronized boolean updatePluginResources(@NonNull String resourceFolder, @NonNull String assetFolder)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS("resourceFolder = " + resourceFolder + " assetFolder = " + assetFolder);
        m_fullAssetPath = m_context.getFilesDir().getAbsolutePath() + "/" + assetFolder;
        m_resourceFolder = resourceFolder;

        File dirFile = new File(m_fullAssetPath);
        if (!dirFile.exists())
        {
            dirFile.mkdir();
        }

        return copyFileOrDir(resourceFolder);
    }

    public String getResourcePath()
    {
        // For example, assetFolder "a" and resourceFolder "r" give the files directory followed by
        // "/a/r".
        return m_fullAssetPath + "/" + m_resourceFolder;
    }

    private boolean copyFileOrDir(@NonNull String path)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS("path = " + path);
        try
        {
            // An empty listing means the asset path is a file. A file, a folder or a child that
            // cannot be copied fails the whole copy; the other children are still copied.
            boolean copied = false;
            String[] assetsArray = m_context.getAssets().list(path);
            if (assetsArray.length == 0)
            {
                copied = copyFile(path);
            }
            else if (createFolder(path))
            {
                copied = true;
                for (String asset: assetsArray)
                {
                    // The asset path relative to the asset root doubles as the destination path
                    // relative to m_fullAssetPath, so child "x.png" of "r" is written to
                    // "r/x.png".
                    copied &= copyFileOrDir(path + "/" + asset);
                }
            }
            return copied;
        }
        catch (IOException ex)
        {
            LogHelper.log(Log.INFO, "error " + ex.getMessage());
            return false;
        }
    }

    private boolean createFolder(@NonNull String path)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS("path = " + path);
        String fullPathString = m_fullAssetPath + "/" + path;

        File dirFile = new File(fullPathString);
        if (!dirFile.exists())
        {
            // A single mkdir is enough for nested folders because the recursion creates each
            // parent before its children.
            return dirFile.mkdir();
        }
        // An existing path counts as success, even if it is a plain file.
        return true;
    }

    private boolean copyFile(@NonNull String filename)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS("filename = " + filename);

        String newFileName = m_fullAssetPath + "/" + filename;
        File newFile = new File(newFileName);
        if (newFile.exists())
        {
            newFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = m_context.getAssets().open(filename);
            out = new FileOutputStream(newFileName);

            // Only the count actually read is written, so 2500 bytes go out as 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            // Both streams are nulled once closed, so the catch block does not close them again.
            out = null;
            return true;
        }
        catch (Exception ex)
        {
            LogHelper.log(Log.INFO, "error " + ex.getMessage());
            // Streams left open by the failure are closed.
            try
            {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            catch (IOException closeEx)
            {
            }
            return false;
        }
    }

    private Context m_context = null;

    private String m_fullAssetPath = null;
    private String m_resourceFolder = null;
}
