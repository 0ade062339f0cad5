/*
 * File helpers that create files in the app's external files directory, write jxl Excel workbooks
 * there, save JPEG images under shared external storage and delete files by name prefix.
 * exportExcel obtains its target through getExternalDir and createFileIfAbsent, and returns null
 * whenever creation or writing fails. The image and deletion helpers send a media scanner
 * broadcast after changing files so that the media store sees the change.
 */
package com.hc.hctrader.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.Excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jxl.Workbook;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * 文件帮助类。
 */
public class FileUtils {

    /**
     * 获取外部存储空间。
     *
     * @return 外部存储空间文件目录。
     */
    public static File getExternalDir() {
        Context context = AppSettings.getInstance().getContext();
        // Passing null asks for the root of the app-specific external directory; Android returns
        // null here when external storage is unavailable.
        File dir = context.getExternalFilesDir(null);
        return dir;
    }

    /**
     * 在指定的文件承载下，文件不存在时创建该文件。
     *
     * @param fileHolder 文件承载。
     * @param name 文件名称。
     * @return 已存在或新创建的文件。
     */
    public static File createFileIfAbsent(File fileHolder, String name) {
        File file = new File(fileHolder, name);
        // A path that exists but is not a regular file, such as a directory, is deleted first so
        // that createNewFile can make a plain file; for a missing path this delete has no effect.
        if (!file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        }
        return file;
    }

    /**
     * 导出Excel工作表。
     *
     * @param excel 待导出的Excel工作表数据。
     * @param name 文件名称。
     * @return 导出的文件。
     */
    public static File exportExcel(Excel excel, String name) {
        File file = FileUtils.createFileIfAbsent(FileUtils.getExternalDir(), name);
        if (file == null) {
            return null;
        }
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(file);
            List<Excel.Sheet> sheets = excel.getList();
            for (int i = 0; i < sheets.size(); i++) {
                Excel.Sheet data = sheets.get(i);
                WritableSheet sheet = workbook.createSheet(data.getTitle(), i);

                // 填充表内容
                List<List<WritableCell>> datas = data.getDatas();
                for (List<WritableCell> row : datas) {
                    for (WritableCell cell : row) {
                        sheet.addCell(cell);
                    }
                }

                // 合并单元格
                int columns = sheet.getColumns();
                List<Integer> mergeCells = data.getMergeCells();
                for (Integer row : mergeCells) {
                    int cells = sheet.getRow(row).length;
                    // A listed row with no cells is merged across the whole width, for example
                    // columns 0 to 5 when the sheet has 6 columns.
                    if (cells == 0) {
                        sheet.mergeCells(0, row, columns - 1, row);
                        continue;
                    }
                    // Each existing cell gets an equal share of the width: with 6 columns and 3
                    // cells, range is 2 and the merges cover 0-1, 2-3 and 4-5; with 7 columns the
                    // integer division still gives 2, and the last column stays unmerged.
                    int range = columns / cells;
                    for (int j = 0; j < cells; j++) {
                        sheet.mergeCells(range * j, row, range * (j + 1) - 1, row);
                    }
                }
            }
            // Nothing reaches the file until write runs; close in the finally block releases the
            // workbook even when filling the sheets throws.
            workbook.write();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        } catch (WriteException e) {
            e.printStackTrace();
            file = null;
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * 保存图片。
     *
     * @param image 待保存的图片。
     * @param path 文件路径。
     * @param name 文件名称。
     */
    public static void saveBitmap(Bitmap image, String path, String name) throws IOException {
        Context context = AppSettings.getInstance().getContext();

        // Images go to a subfolder of the shared external storage root; mkdir creates only the
        // last level, so the parent of path must already exist.
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) dir.mkdir();
        File file = new File(dir, name);
        if (file.exists()) file.delete();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 requests the highest JPEG quality; an IOException is logged and then
            // rethrown to the caller.
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            AppLog.error("保存图片出错：" + e.getMessage());
            throw e;
        }

        Uri uri = Uri.fromFile(file);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * 删除相应文件。
     *
     * @param path 文件路径。
     * @param namePrefix 文件的前缀名称。
     */
    public static void deleteFilesByPrefix(String path, String namePrefix) {
        Context context = AppSettings.getInstance().getContext();

        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    // Matching is case-sensitive and checks the name only; an empty prefix matches
                    // every file.
                    if (name.startsWith(namePrefix)) {
                        file.delete();
                    }
                }
            }
        }

        Uri uri = Uri.fromFile(dir);
        // The broadcast is sent for the directory even when it did not exist or nothing was
        // deleted.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
}
