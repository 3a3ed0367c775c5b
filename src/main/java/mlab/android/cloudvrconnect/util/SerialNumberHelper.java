/*
 * Gives the device a six-character uppercase hex serial that persists across runs. getSerialNumber
 * first asks readSerialNumber, which tries the file sn under a cloudvr directory on mounted
 * external storage and then the app's private SharedPreferences. Only when neither store holds a
 * six-character value does it generate a new serial and pass it to saveSerialNumber, which writes
 * both stores. Both the read and the save paths reassign the static cloudDirPath before using it,
 * and serialLength is the one validity check applied at every stage.
 */
package mlab.android.cloudvrconnect.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

public class SerialNumberHelper {

    private static final String LOG_TAG = SerialNumberHelper.class.getName();
    /**
     * Rebuilt from the external storage root on each read or save, so between calls it only holds
     * the last path built.
     */
    private static String cloudDirPath;
    private static String serialFileName = "sn";
    /**
     * Every accepted serial must have exactly this many characters, and stored values of any other
     * length are treated as absent.
     */
    private static int serialLength = 6;

    public static String getSerialNumber(Context context) {
        String storedSerialNumber = readSerialNumber(context);
        Log.d(LOG_TAG, "getSerialNumbyFile gen: "+storedSerialNumber);
        String serialNumber;
        // A stored value of the wrong length, such as an empty file line, falls through to
        // regeneration, which then overwrites both stores.
        if (storedSerialNumber!=null && storedSerialNumber.length()==serialLength){
            serialNumber = storedSerialNumber;
        }else{
            serialNumber = generateSerialNumber(context);
            Log.d(LOG_TAG, "serialNumber gen: "+serialNumber);
            // The save result is ignored, so the new serial is returned even if nothing was
            // persisted.
            SerialNumberHelper.saveSerialNumber(context,serialNumber);
            Log.d(LOG_TAG, "serialNum:" + serialNumber);
        }
        return serialNumber;

    }

    private static String generateSerialNumber(Context context){
        Log.d(LOG_TAG, "genSerialNum() called with: context = [" + context + "]");
        long timestamp = System.currentTimeMillis();
        long serialNum = timestamp;
        try {
            // Builds a decimal string of six random digits followed by the timestamp from its
            // seventh digit on. A 13-digit millisecond count leaves 7 digits, giving a 13-digit
            // number that fits in a long.
            StringBuffer randBuffer = new StringBuffer();
            Random random = new Random();
            for (int i=0; i<6; i++){
                randBuffer.append(random.nextInt(10));
            }
            randBuffer.append(String.valueOf(timestamp).substring(6));
            serialNum = Long.parseLong(randBuffer.toString());
        }catch (Exception e){}
        String hexSerial = toUpperHex(serialNum);
        // Short hex is padded on the right, for example A1F becomes A1F000.
        while(hexSerial.length()<serialLength){
            hexSerial = hexSerial + "0";
        }
        // Long hex keeps only its last six characters, for example 1A2B3C4D5E becomes 3C4D5E.
        if (hexSerial.length()>serialLength){
            hexSerial = hexSerial.substring(hexSerial.length()-serialLength);
        }
        return hexSerial;
    }

    private static String toUpperHex(long serialNum){
        return Long.toHexString(serialNum).toUpperCase();
    }

    private static String readSerialNumber(Context cx) {
        Log.d(LOG_TAG, "getSerialNumbyFile() called with: cx = [" + cx + "]");
        BufferedReader reader = null;
        String serialNumber = null;
        String state = Environment.getExternalStorageState();
        //sdcard路径
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String sdPath = Environment.getExternalStorageDirectory() + "/";
            cloudDirPath = sdPath + "cloudvr";
            final File file = new File(cloudDirPath + "/" + serialFileName);
            // Only the first line is read, and read errors leave serialNumber null so the
            // preferences fallback is tried.
            if (file.exists()){
                try {
                    reader = new BufferedReader(new FileReader(file));
                    serialNumber = reader.readLine();
                } catch (FileNotFoundException ex) {
                } catch (IOException ex) {
                } finally {
                    if (reader != null)
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            Log.e(LOG_TAG,"exception",ex);
                        }
                }
            }
        }

        if (serialNumber!=null && serialNumber.length()==serialLength){
            return serialNumber;
        }

        // Uses the class name as the preferences file and the key serialnum, the same pair
        // saveSerialNumber writes.
        SharedPreferences settings = cx.getSharedPreferences(SerialNumberHelper.class.getName(),
                Context.MODE_PRIVATE);
        String savedSerialNumber = settings.getString("serialnum", null);
        if (savedSerialNumber!=null && savedSerialNumber.length()==serialLength){
            return savedSerialNumber;
        }

        return null;
    }

    private static boolean saveSerialNumber(Context cx, String serialNum){
        Log.d(LOG_TAG, "setSerialNumber() called with: cx = [" + cx + "], serialNum = [" + serialNum + "]");
        SharedPreferences settings = cx.getSharedPreferences(SerialNumberHelper.class.getName(), Context.MODE_PRIVATE);
        // Preferences are written before any length check, and commit is synchronous, so this copy
        // exists even when the external file write is skipped or fails.
        SharedPreferences.Editor e = settings.edit();
        e.putString("serialnum", serialNum);
        e.commit();

        boolean isSuccess = false;
        FileWriter fw = null;
        // The external file is written only for a non-empty serial of exactly serialLength
        // characters.
        if (serialNum != null && !"".equals(serialNum) && SerialNumberHelper.serialLength == serialNum.length()) {
            String state = Environment.getExternalStorageState();
            //sdcard路径
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                String sdPath = Environment.getExternalStorageDirectory() + "/";
                cloudDirPath = sdPath + "cloudvr";
                //建目录
                if(!SerialNumberHelper.ensureDirectory(cloudDirPath)){
                    Log.i(LOG_TAG, "build path failed："+ cloudDirPath);
                    return isSuccess;
                }
                //创建文件
                if(!SerialNumberHelper.createSerialFile(cloudDirPath, serialFileName)){
                    Log.i(LOG_TAG, "创建文件失败");
                    return isSuccess;
                }
                try {
                    fw = new FileWriter(cloudDirPath + "/" + serialFileName);
                    fw.write(serialNum);
                    fw.close();
                    // isSuccess becomes true only after both the write and the close return
                    // without an exception.
                    isSuccess = true;
                } catch (IOException ex) {
                    Log.e(LOG_TAG,"exception",ex);
                } finally {
                    try {
                        if (fw != null)
                            fw.close();
                    } catch (IOException ex) {
                        Log.e(LOG_TAG,"exception",ex);
                    }
                }
            } else {
                Log.i(LOG_TAG, "ExportToCSV: SD card not mounted.");
            }
        }
        return isSuccess;
    }

    private static boolean ensureDirectory(String mDirPath) {
        File file = new File(mDirPath);
        if (!file.exists()) {
            // mkdirs also creates missing parent directories, and a false result means the
            // directory could not be made.
            boolean result  = file.mkdirs();    // 能创建多级目录
            if (!result) {
                return false;
            }
        }
        return true;
    }

    private static boolean createSerialFile(String mSavePath, String mFileName) {
        // Reports true whenever no IOException is thrown, and recreates an existing file by
        // deleting it and then creating it again.
        boolean isSuccess = false;
        try {
            File serialFile = new File(mSavePath, mFileName);
            if (!serialFile.exists()) {
                serialFile.createNewFile();
                isSuccess = true;
            } else {
                serialFile.delete();
                serialFile.createNewFile();
                isSuccess = true;
            }
        } catch (IOException e) {
            Log.i(LOG_TAG,"创建文件失败");
        }
        finally {
            return isSuccess;
        }
    }
}
