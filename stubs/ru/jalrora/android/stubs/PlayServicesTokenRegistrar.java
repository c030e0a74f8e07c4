package ru.jalrora.android.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play services, which issues the FCM token on a device and is not here. A
 * Firebase ComponentRegistrar that provides FirebaseInstanceIdInternal, the interface that
 * firebase-messaging asks for a token when one is registered. It issues one token for the app
 * instance, built from the app's sender id and an id generated once. Test classpath only.
 */
public final class PlayServicesTokenRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
        .add(Dependency.required(FirebaseApp.class))
        .factory(container -> new InstanceId(container.get(FirebaseApp.class)))
        .build());
  }

  private static final class InstanceId implements FirebaseInstanceIdInternal {
    private final FirebaseApp app;
    private String token;

    InstanceId(FirebaseApp app) {
      this.app = app;
    }

    @Override
    public synchronized String getToken() {
      if (token == null) token = UUID.randomUUID() + ":" + app.getOptions().getGcmSenderId();
      return token;
    }

    @Override
    public Task<String> getTokenTask() {
      return Tasks.forResult(getToken());
    }

    @Override
    public String getId() {
      return null;
    }

    /**
     * This stub ignores both arguments and keeps the token; the real token source deletes it.
     */
    @Override
    public void deleteToken(String senderId, String scope) {
    }

    /** The one token never changes, so no listener is told of a new one. */
    @Override
    public void addNewTokenListener(NewTokenListener listener) {
    }
  }
}
