/*
 * Extends the Unity player activity so that activity and permission results reach optional plugins
 * before Unity sees them. onActivityResult offers each result first to PurchaseHelper, then to a
 * Play Games service and a SupportNativeHelper image picker found by reflection. Only if none
 * reports it handled does the result go to the superclass. Permission results go the same way to
 * SupportNativeHelper. A missing plugin class is logged and counts as not handled.
 */
package com.cymeza.unity_app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.billing.PurchaseHelper;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import uk.lgl.MainActivity;

public class UnityMainActivity extends UnityPlayerActivity {

    private static final String TAG = UnityMainActivity.class.getSimpleName();

    /**
     * MainActivity.Start is called before super.onCreate, so it runs before the Unity player
     * activity sets itself up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.Start(this);
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The first handler that returns true consumes the result; for example, a result claimed by
     * PurchaseHelper never reaches the Play Games or image picker handlers or Unity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode:" + resultCode + " Intent:" + intent);

        if (PurchaseHelper.ProcessActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        if (processPlayServiceRequest(requestCode, resultCode, intent)) {
            return;
        }

        if (processImagePicker(requestCode, resultCode, intent)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (sendSupportNativeHelperPermission(requestCode, permissions, grantResults)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Unlike the two activity-result handlers, it caches nothing and scans all public methods of
     * the class by name on each call, invoking the first one named processPermissionResult as a
     * static method with the three arguments.
     */
    private boolean sendSupportNativeHelperPermission(int requestCode, String[] permissions, int[] grantResults) {
        try {
            Class<?> supportNativeHelper = Class.forName("com.cymeza.supportnativehelper.SupportNativeHelper");
            Method[] methods= supportNativeHelper.getMethods();

            for(Method m:methods)
            {
                // Every public method visited before the match is logged at error level, on every
                // permission result.
                Log.e("Method",m.getName()+" "+m.getParameterTypes()+" "+m.toString());

                if(m.getName().equals("processPermissionResult")){
                    return (boolean)m.invoke(null, requestCode, permissions, grantResults);
                }
            }

            Log.e(TAG, "onRequestPermissionsResult: can't find processPermissionResult method");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "onRequestPermissionsResult: can't find SupportNativeHelper class");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "onRequestPermissionsResult: can't invoke SupportNativeHelper.processPermissionResult method");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "onRequestPermissionsResult: can't invoke SupportNativeHelper.processPermissionResult method");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cached after the first successful lookup; while the class is missing the field stays null,
     * so the lookup and its error log repeat on every activity result.
     */
    private Method _playGamesProcess;
    private boolean processPlayServiceRequest(int requestCode, int resultCode, Intent intent) {
        try {
            if (_playGamesProcess == null) {
                Class<?> playGame = Class.forName("com.cymeza.googleplaygamesservice.GooglePlayGamesService");
                _playGamesProcess = playGame.getMethod("processActivityResult", int.class, int.class, Intent.class);
            }
            // Returns the plugin's own verdict; false from it or from any caught failure lets
            // onActivityResult try the next handler.
            return (boolean) _playGamesProcess.invoke(null, requestCode, resultCode, intent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "onCreate: can't find GooglePlayGamesService class");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "onCreate: can't find GooglePlayGamesService.processActivityResult method");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "onCreate: can't invoke GooglePlayGamesService.processActivityResult method");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "onCreate: can't invoke GooglePlayGamesService.processActivityResult method");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cached the same way as _playGamesProcess, but for SupportNativeHelper.processResult taking
     * (int, int, Intent).
     */
    private Method _imagePickerProcess;
    private boolean processImagePicker(int requestCode, int resultCode, Intent intent) {
        try {
            if (_imagePickerProcess == null) {
                Class<?> supportNativeHelper = Class.forName("com.cymeza.supportnativehelper.SupportNativeHelper");
                _imagePickerProcess = supportNativeHelper.getMethod("processResult", int.class, int.class, Intent.class);
            }
            return (boolean) _imagePickerProcess.invoke(null, requestCode, resultCode, intent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "onCreate: can't find SupportNativeHelper class");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "onCreate: can't find SupportNativeHelper.processResult method");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "onCreate: can't invoke SupportNativeHelper.processResult method");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "onCreate: can't invoke SupportNativeHelper.processResult method");
            e.printStackTrace();
        }

        return false;
    }
}
