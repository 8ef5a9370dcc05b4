/*
 * Lets a shell caller drive the tunnel session through ContentProvider.call for QA.
 * start_persisted loads a link from a size-capped file in app storage, stores it, saves full
 * routing and the requested connection mode, queues a tunnel request and starts the service in the
 * foreground; stop_persisted drops the stored intent and any pending request and asks the service
 * to stop; snapshot returns state and diagnostics and also writes them as JSON to a file; four
 * fault operations are forwarded to the service. Any failure inside call is reported as one
 * generic status.
 */
package ru.dralevio.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ResilienceControlProvider extends ContentProvider {
    @Override public boolean onCreate(){return true;}

    // Only reachable from the adb shell user (uid 2000) in debug builds
    private void shellOnly(){
        if(!BuildConfig.DEBUG||Binder.getCallingUid()!=Process.SHELL_UID)
            throw new SecurityException("QA_SHELL_ONLY");
    }

    @Override public Bundle call(String method,String argument,Bundle extras){
        // Checked outside the try, so a refused caller gets a SecurityException rather than the
        // generic status.
        shellOnly();
        Bundle result=new Bundle();
        Context context=getContext();
        try{
            // A null method throws inside the switch and ends as the generic failure status.
            switch(method){
                case "start_persisted":
                    // Returns before reading or writing any stored data.
                    if(TunnelSession.current().active()){result.putString("status","already_active");return result;}
                    String candidate=fixture(context),existing=new AccessStore(context).read();
                    // A different stored link is never overwritten; the same link passes.
                    if(existing!=null&&!existing.equals(candidate))throw new IllegalStateException("QA_EXISTING_ACCESS");
                    if(!new AccessStore(context).saveIfCurrent(candidate,AccessStore.writeTicket()))
                        throw new IllegalStateException("QA_STORE");
                    // A missing or empty argument means AUTO; any other value must be an exact
                    // ConnectionMode constant name or valueOf throws.
                    ConnectionMode requestedMode=argument==null||argument.isEmpty()
                            ?ConnectionMode.AUTO:ConnectionMode.valueOf(argument);
                    RoutingPolicy full=RoutingPolicy.full();
                    TransportStore transports=new TransportStore(context);
                    // Saves stop at the first failure; writes already made are not rolled back.
                    if(!new RoutingStore(context).save(full)||!transports.save(false)
                            ||!transports.mode(requestedMode))
                        throw new IllegalStateException("QA_PREFERENCES");
                    TunnelSession.offer(new TunnelSession.Request(candidate,null,full,false,requestedMode));
                    context.startForegroundService(new Intent(context,DralevioService.class).setAction(DralevioService.ACTION_START));
                    result.putString("status","start_requested");
                    return result;
                case "stop_persisted":
                    new ConnectionIntentStore(context).stop();
                    TunnelSession.clearPending();
                    context.startService(new Intent(context,DralevioService.class).setAction(DralevioService.ACTION_STOP));
                    result.putString("status","stop_requested");
                    return result;
                case "snapshot":
                    ConnectionDiagnostics.View view=ConnectionDiagnostics.snapshot();
                    result.putString("state",view.session.state.name());
                    result.putBoolean("requested",new ConnectionIntentStore(context).requested());
                    String report=view.report(BuildConfig.VERSION_NAME,Build.VERSION.SDK_INT);
                    // Keeps the first 16,000 characters, e.g. a 20,000-character report is cut to
                    // 16,000.
                    result.putString("diagnostics",report.length()>16_000?report.substring(0,16_000):report);
                    JSONObject snapshot=new JSONObject();
                    snapshot.put("state",view.session.state.name());
                    snapshot.put("active",view.session.active());
                    snapshot.put("requested",new ConnectionIntentStore(context).requested());
                    // Written as a constant true, not computed here.
                    snapshot.put("own_uid_excluded",true);
                    // True whenever the data-plane result is anything but OK.
                    snapshot.put("external_probe_required",view.dataPlane.current!= ConnectionDiagnostics.Result.OK);
                    // A missing expiry is stored as JSON null so the key is always present.
                    snapshot.put("expires_at",view.session.expiresAt==null?JSONObject.NULL:view.session.expiresAt.toString());
                    snapshot.put("diagnostics",result.getString("diagnostics"));
                    // AtomicFile writes to a separate file and swaps it in on finishWrite, so a
                    // reader never sees half a snapshot; failWrite discards the partial write.
                    AtomicFile file=new AtomicFile(new File(context.getFilesDir(),"qa-state.json"));
                    FileOutputStream output=null;
                    try{
                        output=file.startWrite();
                        output.write(snapshot.toString().getBytes(StandardCharsets.UTF_8));
                        file.finishWrite(output);
                    }catch(Throwable e){
                        if(output!=null)file.failWrite(output);
                        throw e;
                    }
                    result.putString("status","snapshot");
                    return result;
                case "fail_probe":
                case "exhaust_round":
                case "expire_local":
                case "replay_old_guard":
                    // All four share one guard requiring an active session and a requested
                    // connection; the method name travels as the qa_operation extra.
                    if(!TunnelSession.current().active()||!new ConnectionIntentStore(context).requested())
                        throw new IllegalStateException("QA_IDLE");
                    context.startService(new Intent(context,DralevioService.class)
                            .setAction("ru.dralevio.client.QA_RESILIENCE")
                            .putExtra("qa_operation",method));
                    result.putString("status","synthetic_outcome_requested");
                    return result;
                default:throw new IllegalArgumentException("QA_METHOD");
            }
        }catch(Exception e){
            // Clears anything already put, such as state from a snapshot whose file write failed.
            result.clear();
            result.putString("status","qa_operation_failed");
            return result;
        }
    }

    private static String fixture(Context context) throws Exception{
        File file=new File(context.getFilesDir(),"qa-subscription.txt");
        // File.length is 0 for a missing file, so absence fails this 1 to 2048 byte check.
        if(file.length()<1||file.length()>2048)throw new IllegalStateException("QA_FIXTURE_SIZE");
        try(FileInputStream input=new FileInputStream(file);
            ByteArrayOutputStream bytes=new ByteArrayOutputStream()){
            byte[] buffer=new byte[512];int count;
            while((count=input.read(buffer))!=-1){
                // Checked again while reading because the file may have grown after its length was
                // taken.
                if(bytes.size()+count>2048)throw new IllegalStateException("QA_FIXTURE_SIZE");
                bytes.write(buffer,0,count);
            }
            // Surrounding whitespace, such as a trailing newline, is dropped before validation.
            String value=new String(bytes.toByteArray(),StandardCharsets.UTF_8).trim();
            SubscriptionParser.validateUrl(value);
            return value;
        }
    }

    /**
     * Each remaining entry point runs the same caller check, then refuses the operation or, for
     * getType, returns null.
     */
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] arguments,String sort){
        shellOnly();
        throw new UnsupportedOperationException();
    }
    @Override public String getType(Uri uri){shellOnly();return null;}
    @Override public Uri insert(Uri uri,ContentValues values){shellOnly();throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[] arguments){shellOnly();throw new UnsupportedOperationException();}
    @Override public int update(Uri uri,ContentValues values,String selection,String[] arguments){shellOnly();throw new UnsupportedOperationException();}
}
