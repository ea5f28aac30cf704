/*
 * Holds the app-wide services as public fields, built once in onCreate, which activities and
 * fragments reach by casting getApplicationContext. The Fresco image pipeline is set up first,
 * with native code disabled and buffer memory chunks. Activities started through this context open
 * in a new task.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.appyet.data.DataManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import handler.ScrollHandler;
import service.ForumService;

public class ApplicationContext extends Application
{
    public ForumService   forumService;
    public ThemeManager   themeManager;
    public ConfigManager  configManager;
    public DataManager    dataManager;
    public ModuleSettings moduleSettings;
    public Analytics      analytics;
    /**
     * Set by MainActivity in onCreate, and null until then.
     */
    public ScrollHandler  scrollHandler;
    public SharedState    sharedState;

    @Override
    public void onCreate()
    {
        super.onCreate();

        ImagePipelineConfig.Builder pipeline = ImagePipelineConfig.newBuilder(this);
        pipeline.experiment().setNativeCodeDisabled(true);
        pipeline.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        Fresco.initialize(this, pipeline.build(), null, false);

        forumService = new ForumService(this);
        themeManager = new ThemeManager(this);
        configManager = new ConfigManager(this);
        dataManager = new DataManager(this);
        moduleSettings = new ModuleSettings(this);
        analytics = new Analytics();
        sharedState = new SharedState();
    }

    /** The fragments start screens from the application context, outside any task. */
    @Override
    public void startActivity(Intent intent)
    {
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, otherwise the call fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
