/*
 * Shows a camera preview, looks for a QR link in preview frames on a background thread, and
 * returns the first accepted link through QrImport before finishing. openCamera needs both a
 * resumed activity and a ready texture, so onResume and onSurfaceTextureAvailable each try it;
 * onPause, texture destruction and onDestroy close the camera. Frames arrive on the main thread
 * because the camera is opened there, and results are posted back to it, so the flags need no
 * locking.
 */
package ru.dralevio.client;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QrScannerActivity extends Activity implements TextureView.SurfaceTextureListener {
    private final ExecutorService decoder=Executors.newSingleThreadExecutor();
    private final Handler main=new Handler(Looper.getMainLooper());
    private TextureView preview;
    private TextView hint;
    private Camera camera;
    /**
     * True from when a frame is handed to the worker until its result is handled on the main
     * thread, so at most one frame is queued.
     */
    private boolean decoding;
    /**
     * Set once a link has been offered; it blocks further frames and any reopening of the camera.
     */
    private boolean delivered;
    private boolean resumed;
    /**
     * Bumped by every closeCamera, so results from frames taken before a close are dropped.
     */
    private int epoch;

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        // Keeps the preview, and any link shown in it, out of screenshots and the recents
        // thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Removes a link left by an earlier scanner run so it cannot be taken as this run's
        // result.
        QrImport.clear();
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(14,35,49));
        root.setFitsSystemWindows(true);
        int padding=Math.round(24*getResources().getDisplayMetrics().density);
        root.setPadding(padding,padding,padding,padding);
        TextView title=new TextView(this);
        title.setText(R.string.scanner_title);
        title.setTextSize(26);
        title.setTextColor(Color.WHITE);
        root.addView(title);
        hint=new TextView(this);
        hint.setText(R.string.scanner_hint);
        hint.setTextColor(Color.rgb(212,223,222));
        hint.setTextSize(16);
        hint.setPadding(0,padding,0,padding);
        root.addView(hint);
        preview=new TextureView(this);
        preview.setSurfaceTextureListener(this);
        root.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        Button close=new Button(this);
        close.setText(R.string.scanner_close);
        close.setOnClickListener(v->finish());
        root.addView(close);
        setContentView(root);
    }

    @Override protected void onResume(){
        super.onResume();
        resumed=true;
        openCamera();
    }

    @Override protected void onPause(){
        // Cleared before closing so a result landing after pause is dropped and the camera is not
        // reopened.
        resumed=false;
        closeCamera();
        super.onPause();
    }

    private void openCamera(){
        if(!resumed||camera!=null||!preview.isAvailable()||delivered)return;
        if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
            hint.setText(R.string.scanner_no_camera_permission);
            return;
        }
        try{
            // Camera 0 is used if no back-facing camera exists; the loop leaves info holding the
            // last camera queried, hence the reload below.
            int selected=0;
            Camera.CameraInfo info=new Camera.CameraInfo();
            for(int index=0;index<Camera.getNumberOfCameras();index++){
                Camera.getCameraInfo(index,info);
                if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){
                    selected=index;
                    break;
                }
            }
            Camera.getCameraInfo(selected,info);
            camera=Camera.open(selected);
            Camera.Parameters parameters=camera.getParameters();
            // Largest preview size not exceeding 1280x720 pixels
            Camera.Size size=null;
            for(Camera.Size candidate:parameters.getSupportedPreviewSizes()){
                if(candidate.width*candidate.height<=921_600&&(size==null||
                        candidate.width*candidate.height>size.width*size.height))size=candidate;
            }
            if(size==null)throw new IllegalStateException("unsupported camera preview");
            parameters.setPreviewSize(size.width,size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            if(parameters.getSupportedFocusModes()!=null&&parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            int rotation=getWindowManager().getDefaultDisplay().getRotation();
            // Example: a back camera with sensor orientation 90 gives 90 in portrait and 0 with
            // the display rotated 90; a front camera at 270 in portrait gives (360-270)%360 = 90.
            int degrees=rotation==Surface.ROTATION_90?90:rotation==Surface.ROTATION_180?180:rotation==Surface.ROTATION_270?270:0;
            int displayOrientation=info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT
                    ?(360-(info.orientation+degrees)%360)%360
                    :(info.orientation-degrees+360)%360;
            camera.setDisplayOrientation(displayOrientation);
            camera.setPreviewTexture(preview.getSurfaceTexture());
            // The callback passes the camera that produced the frame, so decodeFrame can ignore
            // frames from a camera already replaced.
            camera.setPreviewCallback((data,owner)->decodeFrame(data,owner));
            camera.startPreview();
        }catch(Exception e){
            // Leaves camera null, so the next resume or texture callback tries again.
            closeCamera();
            hint.setText(R.string.scanner_camera_failed);
        }
    }

    private void decodeFrame(byte[] data,Camera owner){
        if(decoding||delivered||!resumed||owner!=camera)return;
        final Camera.Size size;
        // getParameters throws once the camera has failed or been released; that ends the session
        // with a hint.
        try{size=owner.getParameters().getPreviewSize();}
        catch(RuntimeException e){
            closeCamera();
            hint.setText(R.string.scanner_camera_stopped);
            return;
        }
        // Frames above 1920x1080 pixels are skipped before any copying.
        if((long)size.width*size.height>2_073_600L)return;
        decoding=true;
        int attempt=epoch;
        final byte[] frame=data.clone();
        decoder.submit(()->{
            String decoded=null;
            boolean invalid=false;
            try{
                decoded=QrImport.decode(new PlanarYUVLuminanceSource(frame,size.width,size.height,
                        0,0,size.width,size.height,false));
            }catch(SubscriptionException e){invalid=true;}
            catch(Exception ignored){}
            final String value=decoded;
            final boolean finalInvalid=invalid;
            Arrays.fill(frame,(byte)0);
            main.post(()->{
                // Cleared before the stale check so a later camera session can decode again.
                decoding=false;
                // Drop results from a camera session that has since been closed
                if(attempt!=epoch||!resumed||isFinishing()||isDestroyed())return;
                // A link is taken only while no tunnel session is active; otherwise the result is
                // dropped and scanning goes on, and if offer rejects it delivered stays false.
                if(value!=null&&!TunnelSession.current().active()){
                    try{
                        QrImport.offer(value);
                        delivered=true;
                        setResult(RESULT_OK);
                        finish();
                    }catch(SubscriptionException ignored){}
                }else if(finalInvalid) hint.setText(R.string.scanner_qr_without_link);
            });
        });
    }

    private void closeCamera(){
        // Incremented even when no camera is open, so every close invalidates results still in
        // flight.
        epoch++;
        if(camera!=null){
            try{
                camera.setPreviewCallback(null);
                camera.stopPreview();
            }catch(Exception ignored){}
            try{camera.release();}
            catch(RuntimeException ignored){}
            finally{camera=null;}
        }
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface,int width,int height){openCamera();}
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width,int height){}
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){closeCamera();return true;}
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface){}

    @Override protected void onDestroy(){
        closeCamera();
        // Interrupts a running decode and removes posted results so none run after destruction; a
        // delivered link is kept for its consumer.
        decoder.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if(!delivered)QrImport.clear();
        super.onDestroy();
    }
}
