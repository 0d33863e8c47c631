/*
 * Posts event and push notifications and plays in-app alert sounds for them. notify and notifyPush
 * check the notification permission and app-level toggle, pick a sound or silent channel from the
 * settings store, and post under one shared tag that cancelEventNotifications later matches.
 * playForeground, stop and settingsChanged change the single MediaPlayer only inside main-thread
 * posts, so at most one alert sound plays at a time. When notifyPush runs while
 * PushRuntime.visible is true, it posts silently and plays the sound itself through
 * playForeground.
 */
package com.quasazo.riderapp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

internal object AppNotifications {
    private const val TAG = "quasazo-events"
    /**
     * Player state is reached only from posts to this handler or from the player's own callbacks,
     * which is why player and playingType have no locking.
     */
    private val main = Handler(Looper.getMainLooper())

    private var player:MediaPlayer?=null
    private var playingType:AlertType?=null
    private var db:NativeSettingsStore?=null

    @Synchronized internal fun settings(context:Context):NativeSettingsStore = db ?: NativeSettingsStore(context.applicationContext).also{db=it}

    /**
     * Reports a status string asynchronously, always on the main thread; checks run in order:
     * unknown type, settings mute, no sound resource, device or channel sound, then player
     * creation. Previews skip the device check and get a "preview_" prefix on logged statuses.
     */
    fun playForeground(context:Context,event:String,preview:Boolean=false,callback:(String)->Unit){
        val result:(String)->Unit={status->
            PushSoundDiagnostics.recordPlayback(context,if(preview) "preview_$status" else status)
            PushDebugLog.record(context,"playback",event,detail=if(preview) "preview_$status" else status)
            callback(status)
        }
        main.post{
            val type=NotificationCatalog.types[event]
            if(type==null){result("unknown_type");return@post}
            if(!settings(context).canSound(type)){result("muted_or_disabled");return@post}
            if(type.soundRes==null){result("sound_unavailable");return@post}
            // Outside of previews, respect the device/channel sound state of the matching push event
            if (!preview && PushEventCatalog.events.values.firstOrNull { it.alert==event }?.let { !PushSoundDiagnostics.canPlay(context,it.channel) }==true){
                result("device_sound_disabled"); return@post
            }
            // Releasing any current player first keeps only one sound playing at a time.
            stopOnMain()
            // Session id 0 asks for a new audio session; a thrown error is turned into null so
            // both failure modes give "audio_error".
            val created=try{MediaPlayer.create(context.applicationContext,type.soundRes,attributes(),0)}catch(_:Throwable){null}
            if(created==null){result("audio_error");return@post}
            player=created; playingType=type
            // The identity check stops a late completion from an older player from releasing a
            // newer one.
            created.setOnCompletionListener{PushDebugLog.record(context,"playback_completed",event); if(player===created) stopOnMain()}
            created.setOnErrorListener{_,what,extra->
                PushDebugLog.record(context,"playback_error",event,detail="decoder_${what}_$extra")
                if(player===created) stopOnMain()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            try{created.start()}catch(_:Throwable){stopOnMain();result("audio_error");return@post}
            result("played")
        }
    }
    /**
     * Safe to call from any thread because the work is posted to the main looper.
     */
    fun stop(){main.post{stopOnMain()}}
    private fun stopOnMain(){
        player?.let{
            // stop can throw when the player is in the wrong state; it is swallowed so release
            // still runs.
            try{it.stop()}catch(_:Throwable){}
            it.release()
        }
        player=null; playingType=null
    }
    internal fun settingsChanged(context:Context){
        // Stops playback only when the type that is playing can no longer sound under the new
        // settings; nothing happens when idle.
        main.post{val type=playingType?:return@post; if(!settings(context).canSound(type)) stopOnMain()}
    }

    /**
     * Returns a status string synchronously; "posted" only after the system accepted the
     * notification.
     */
    fun notify(context:Context,event:String,notificationId:Int,title:String,body:String):String{
        val app=context.applicationContext
        val type=NotificationCatalog.types[event]?:return "unknown_type"
        if(settings(app).loginId().isBlank()) return "logged_out"
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&
            ContextCompat.checkSelfPermission(app,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED
        ) return "permission_denied"
        val manager=app.getSystemService(NotificationManager::class.java)
        if(!manager.areNotificationsEnabled()) return "notifications_disabled"
        val sound=settings(app).canSound(type)&&type.soundRes!=null
        val sourceUri=type.soundRes?.let{Uri.parse("android.resource://${app.packageName}/raw/${app.resources.getResourceEntryName(it)}")}
        // Channel sound is fixed once a channel exists on Android O and later, so sound and silent
        // variants get separate ids, e.g. event "x" with sound gives "event_x_v1_sound".
        val channelId="event_${type.event}_v1_${if(sound) "sound" else "silent"}"
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            val channel=NotificationChannel(channelId,"${type.label}${if(sound) " · 소리" else " · 무음"}",NotificationManager.IMPORTANCE_DEFAULT).apply{
                description="예시상점 ${type.label}"
                setSound(if(sound)sourceUri else null,attributes())
                enableVibration(false)
            }
            // Re-creating an existing channel only updates its name and description, so repeated
            // calls are harmless.
            manager.createNotificationChannel(channel)
        }
        val intent=Intent(app,MainActivity::class.java).apply{flags=Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP}
        // notificationId doubles as the request code so each notification keeps its own
        // PendingIntent under FLAG_UPDATE_CURRENT; FLAG_IMMUTABLE is required on Android 12 and
        // later.
        val pending=PendingIntent.getActivity(app,notificationId,intent,PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder=NotificationCompat.Builder(app,channelId)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title.take(200))
            .setContentText(body.take(2000))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(2000)))
            .setContentIntent(pending)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Before Android O there are no channels, so the sound goes on the notification itself.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) builder.setSound(if(sound)sourceUri else null)
        // The shared TAG lets cancelEventNotifications find these notifications.
        return try{manager.notify(TAG,notificationId,builder.build());"posted"}catch(_:Throwable){"notification_error"}
    }

    internal fun notifyPush(context: Context, event: PushEvent, id: String, data: Map<String, String>, title: String, body: String) {
        val app=context.applicationContext
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&ContextCompat.checkSelfPermission(app,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
            PushDebugLog.record(app,"notification_blocked",event.type,id,event.channel,"permission_denied"); return
        }
        val manager=app.getSystemService(NotificationManager::class.java)
        if(!manager.areNotificationsEnabled()){
            PushDebugLog.record(app,"notification_blocked",event.type,id,event.channel,"notifications_disabled"); return
        }
        // Unknown alert types count as not audible and go to the fixed "bd_silent" channel.
        val audible=NotificationCatalog.types[event.alert]?.let{settings(app).canSound(it)}==true
        val channel=if(audible) event.channel else "bd_silent"
        PushDebugLog.record(app,"notification_build",event.type,id,channel,if(audible)"sound_enabled" else "app_muted")
        val intent=Intent(app,MainActivity::class.java).apply{
            flags=Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("type",event.type)
            putExtra("push_id",id)
            data["order_id"]?.let{putExtra("order_id",it)}
            data["settle_id"]?.let{putExtra("settle_id",it)}
        }
        // The push id's hash gives both the request code and the notification id, so a repeat of
        // the same id replaces the earlier notification and its extras.
        val pending=PendingIntent.getActivity(app,id.hashCode(),intent,PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder=NotificationCompat.Builder(app,channel)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title.take(200))
            .setContentText(body.take(2000))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(2000)))
            .setContentIntent(pending)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(if(event.orderChannel) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
        val foreground=PushRuntime.visible
        // When visible, the posted notification stays quiet and sound comes from playForeground
        // below instead.
        if(foreground) builder.setSilent(true)
        // Pre-O sound is built from event.sound, which must be a resource path under the package.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O&&audible&&!foreground) builder.setSound(Uri.parse("android.resource://${app.packageName}/${event.sound}"))
        try{
            manager.notify(TAG,id.hashCode(),builder.build())
        }catch(e:Throwable){
            PushDebugLog.record(app,"notification_error",event.type,id,channel,e.javaClass.simpleName); return
        }
        PushDebugLog.record(app,"notification_posted",event.type,id,channel,if(foreground)"foreground_silent_notification" else "system_handles_sound")
        // Logs why no in-app sound follows when device or channel settings block it.
        if (foreground && audible && !PushSoundDiagnostics.canPlay(app,channel)) {
            PushDebugLog.record(app,"playback_blocked",event.type,id,channel,"device_or_channel_settings")
        }
        if (foreground && audible && PushSoundDiagnostics.canPlay(app,channel)) {
            // Uses non-preview playback, so playForeground repeats the device check before
            // playing.
            playForeground(app,event.alert){status->
                PushSoundDiagnostics.recordPlayback(app,status)
                PushDebugLog.record(app,"push_playback",event.type,id,channel,status)
            }
        }
    }

    internal fun cancelEventNotifications(context:Context){
        val manager=context.getSystemService(NotificationManager::class.java)
        // Cancels only notifications posted under this object's tag and leaves other app
        // notifications alone.
        manager.activeNotifications.filter{it.tag==TAG}.forEach{manager.cancel(TAG,it.id)}
    }

    /**
     * The same attributes are used for channel sounds and the in-app player.
     */
    private fun attributes()=AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
}
