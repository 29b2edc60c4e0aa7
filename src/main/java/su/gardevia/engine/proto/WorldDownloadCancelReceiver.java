/*
 * Ignores broadcasts without the WORLD_CANCEL action and otherwise cancels the download named by
 * the "request" extra.
 */
package su.gardevia.engine.proto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WorldDownloadCancelReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent){
    if(!"su.gardevia.engine.proto.WORLD_CANCEL".equals(intent.getAction())) return;
    WorldDownloadRunner.cancel(intent.getStringExtra("request"));
  }
}
