/*
 * Stores a single refresh-flag string in a one-line file whose path LibFileIO derives from the
 * given Context, and loads it back. setFile turns an instance into text with makeLine and
 * overwrites the file, or deletes the file when there is no text. getFile reads the file back
 * through parseLine, and removeFile deletes it. An instance carries only that flag, which is meant
 * to hold GRACENOTE_REFRESH_TRUE or GRACENOTE_REFRESH_FALSE, though nothing here checks it.
 */
package com.obsavel.watchair.android.mobile.object;

import android.content.Context;

import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;

public class ChangeGraceNote {
    public static final String TAG = "ChangeGraceNote";
    private String refreshGraceNote = null;
    public static final String GRACENOTE_REFRESH_TRUE = "1" ;
    public static final String GRACENOTE_REFRESH_FALSE = "0" ;
    public static final String ENTER                  = "\n";
    /**
     * The first constant is the index of the line holding the flag; the second is the fewest lines
     * parseLine needs before it builds an instance.
     */
    private static final int GRACENOTE_FILE_LINE_REFRESH = 0;      // 파일의 첫 줄
    private static final int GRACENOTE_FILE_LINE_NUM = 1;          // 파일의 최소 줄수

    public String getRefreshGraceNote() {
        return refreshGraceNote;
    }

    public void setRefreshGraceNote(String refreshGraceNote) {
        this.refreshGraceNote = refreshGraceNote;
    }

    /* 1. make string data */
    private static final String makeLine(ChangeGraceNote data)
    {
        // Null data yields null, which setFile treats as no contents and answers by deleting an
        // existing file.
        if(data==null)  return null;

        StringBuilder sbr = new StringBuilder();

        try
        {
            String s = null;

            s = data.getRefreshGraceNote();
            if(s!=null)
            {
                sbr.append( s );
            }

            // The newline is added even when the flag is null, so any non-null data gives at least
            // "\n". A null flag therefore writes a file with one empty line instead of deleting
            // the file.
            sbr.append( ENTER ); // add enter
        }
        catch(Exception e)
        {
            LibDebug.e(TAG, "makeFileString(), Exception e:"+e.getMessage());
        }

        return sbr.toString();
    }

    /* 2. parse string data */
    private static final ChangeGraceNote parseLine(String filepath)
    {
        ChangeGraceNote rt = null;

        if(filepath==null || filepath.length() < 1)   return rt;

        // file check
        if(LibFileIO.isFileExist(filepath)==false)    return rt;

        // read lines
        String [] files = LibFileIO.readLineFile(filepath); // return == [ line ] [ line ] [.. ] ...

        // A missing file, a null read or zero lines all give null. An empty first line gives an
        // instance whose flag stays null. For a file holding the single line "1", the first
        // element is "1" and the flag becomes "1".
        if(files!=null && files.length >= GRACENOTE_FILE_LINE_NUM)
        {
            // new instance
            rt = new ChangeGraceNote();

            // refresh grace note
            String refresh_SSID = files[GRACENOTE_FILE_LINE_REFRESH]; // first line

            if (refresh_SSID != null && refresh_SSID.length() > 0)
            {
                rt.setRefreshGraceNote(refresh_SSID);
            }

        }

        return rt;
    }

    /* 3. add string data */
    public static final int setFile(Context ctx, ChangeGraceNote GraceNote)
    {
        int rt = -1;

        if(ctx==null)
        {
            LibDebug.e(TAG, "setFile(), context "+"is null...");
            return rt;
        }

        String line = makeLine(GraceNote);



        if(line != null && line.length() > 0)
        {
            // The result of write becomes the return value; the delete path below leaves -1.
            rt = LibFileIO.write(LibFileIO.getChangeGracenoteFilePath(ctx), line, false);
        }
        else
        {
            // no contents
            // delete file
            boolean is_file = LibFileIO.isFileExist(LibFileIO.getChangeGracenoteFilePath(ctx));
            if(is_file)
            {
                LibDebug.e(TAG, "setFile(), remove file...");
                LibFileIO.deleteFile(LibFileIO.getChangeGracenoteFilePath(ctx));
            }
        }

        return rt;
    }

    /* 4. get string data */
    public static final ChangeGraceNote getFile(Context ctx)
    {
        ChangeGraceNote rt = null;

        if(ctx==null)
        {
            LibDebug.e(TAG, "getFile(), context is null...");
            return rt;
        }

        String filePath = LibFileIO.getChangeGracenoteFilePath(ctx);
        rt = parseLine(filePath);


        return rt;
    }

    /* 5. remove string data */
    public static final int removeFile(Context ctx)
    {
        int rt = -1;

        if(ctx==null) return rt;

        if(LibFileIO.isFileExist(LibFileIO.getChangeGracenoteFilePath(ctx)))
        {
            LibFileIO.deleteFile(LibFileIO.getChangeGracenoteFilePath(ctx));
        }
        // Returns 1 whenever a Context is given, whether or not there was a file to delete.
        rt = 1;

        return rt;
    }

}
