package net.mivorio.dev260045.app472728;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the tests and the start command: it runs each service
 * that the app starts or binds (one instance per class, as Android keeps it), delivers main-thread
 * work, and tells the shadow MediaPlayer that every source plays for three minutes.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final java.util.List<Intent> bindIntents = new java.util.ArrayList<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        bind(new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** Answers the screens' bindService calls with that intent by the running service. */
    private void bind(Intent intent) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, intent.getComponent(), this.<Service>service(intent.getComponent().getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(String className) {
        return (S) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }).get();
    }

    /** Starts the services asked for so far and runs the main thread's due work. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!isBind(intent)) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric lists the intents of bindService calls among the started services. */
    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Pumps until the condition holds; worker threads of services and tasks run meanwhile. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a person sees on a view tree, one line each. */
    static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
