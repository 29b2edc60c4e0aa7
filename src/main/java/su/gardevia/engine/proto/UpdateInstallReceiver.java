/*
 * Passes every received broadcast unchanged to EngineUpdates.installResult, which handles the
 * install outcome.
 */
package su.gardevia.engine.proto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent){
    EngineUpdates.installResult(context, intent);
  }
}
