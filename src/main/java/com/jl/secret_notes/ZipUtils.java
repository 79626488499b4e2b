package com.jl.secret_notes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    private final int BUFFER = 1024;

    public ZipUtils()
    {

    }

    public boolean extractZip(String source, String output)
    {
        //Open the ZipFile
        System.out.println(source);
        File sourceFile = new File(source);
        try (ZipFile zipFile = new ZipFile(sourceFile))
        {

            //Get the Directory location. If folder does not exist, then make it
            File dir = new File(output);
            dir.mkdir();
            String dirPath = dir.getCanonicalPath() + File.separator;

            //Get all of the entries in zip file and itereates through them
            for(Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
                //Get Zip Entry
                ZipEntry entry = e.nextElement();

                //make name for the entry
                String name = entry.getName();

                //Make any neccessary subdiretories for the entry
                File destinationFilePath = new File(output, name);
                if (!destinationFilePath.getCanonicalPath().startsWith(dirPath)) {
                    throw new IOException("Entry is outside of the target dir: " + name);
                }
                destinationFilePath.getParentFile().mkdirs();


                //if entry is a file extract it
                if (!entry.isDirectory()) {
                    //Variables
                    BufferedInputStream bis;

                    //Get InputStream
                    bis = new BufferedInputStream(zipFile.getInputStream(entry));


                    int currentByte;

                    // buffer for writing file
                    byte data[] = new byte[2048];

                    // write the current file to disk
                    FileOutputStream fos = new FileOutputStream(destinationFilePath);
                    BufferedOutputStream bos = new BufferedOutputStream(fos,
                            2048);

                    //Close IO on leaving, also on an error
                    try (bis; bos) {
                        while ((currentByte = bis.read(data, 0, 2048)) != -1) {
                            bos.write(data, 0, currentByte);
                        }
                    }
                }
                else {
                    destinationFilePath.mkdirs();
                }
            }

            return true;

        }
        catch(IOException e)
        {
            return false;
        }
    }

    /* PUBLIC ENTRY POINT */

    public boolean zipRecursive(String source, String output) {

        File outputFile = new File(output).getAbsoluteFile();
        if (!outputFile.exists()) {
            outputFile.getParentFile().mkdirs();

            //Create File
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fileOutputStream;
        ZipOutputStream zipOutputStream;
        try {
            fileOutputStream = new FileOutputStream(output);
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            try (zipOutputStream) {
                zipDir(source, source, zipOutputStream);
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /* END PUBLIC ENTRY POINT */

    public void zipDir(String replace, String dir, ZipOutputStream zipOutputStream) throws IOException
    {
        try
        {
            //create a new File object based on the directory we have to zip File
            File zipDir = new File(dir);
            //get a listing of the directory content
            String[] dirList = zipDir.list();
            byte[] readBuffer = new byte[2156];
            int bytesIn = 0;
            //loop through dirList, and zip the files
            for(int i=0; i<dirList.length; i++)
            {
                File f = new File(zipDir, dirList[i]);
                if(!f.isDirectory())
                {
                    //if the File object is not a directory, then it's a file,
                    //so we add it to our zip file
                    String filePath = f.getPath();
                    //the Stream closes on leaving
                    try (FileInputStream fis = new FileInputStream(f)) {
                        ZipEntry anEntry = new ZipEntry(filePath.replaceFirst(Pattern.quote(replace), ""));
                        zipOutputStream.putNextEntry(anEntry);
                        while((bytesIn = fis.read(readBuffer)) != -1)
                        {
                            zipOutputStream.write(readBuffer, 0, bytesIn);
                        }
                    }
                }
                else
                {
                    //if the File object is a directory, call this
                    //function again to add its content recursively
                    String filePath = f.getPath();
                    zipDir(replace, filePath, zipOutputStream);
                }
            }
        }
        catch(Exception e) { throw new IOException(e); }
    }
}
