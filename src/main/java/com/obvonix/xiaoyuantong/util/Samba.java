package com.obvonix.xiaoyuantong.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class Samba {
    public static final String TAG = "Samba";

    /**
     * 从samba下载文件到本地; a failure is logged and thrown to the caller.
     *
     * @param remoteUrl samba远程路径
     * @param localDir  本地下载路径
     */
    public static void download(String remoteUrl, String localDir) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            SmbFile remoteFile = new SmbFile(remoteUrl);
            String fileName = remoteFile.getName();
            File localFile = new File(localDir + File.separator + fileName);
            in = new BufferedInputStream(new SmbFileInputStream(remoteFile));
            out = new BufferedOutputStream(new FileOutputStream(localFile));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                buffer = new byte[1024];
            }
        } catch (Exception e) {
            Log.t(TAG, e);
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.t(TAG, e);
                throw e;
            }
        }
    }

    /**
     * 从本地上传路径到samba; a failure is logged and thrown to the caller.
     *
     * @param remoteUrl     samba路径
     * @param localFilePath 本地文件路径
     */
    public static void upload(String remoteUrl, String localFilePath) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            File localFile = new File(localFilePath);
            String fileName = localFile.getName();
            SmbFile remoteFile = new SmbFile(remoteUrl +"_"+ fileName);
            in = new BufferedInputStream(new FileInputStream(localFile));
            out = new BufferedOutputStream(new SmbFileOutputStream(remoteFile));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                buffer = new byte[1024];
            }
        } catch (Exception e) {
            Log.t(TAG, e);
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.t(TAG, e);
                throw e;
            }
        }
    }
}
