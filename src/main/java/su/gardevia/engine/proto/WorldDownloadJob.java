/*
 * Job service that hands the start, stop and network-change callbacks to WorldDownloadRunner and
 * returns its answers, which tell the scheduler whether work continues or should be rescheduled.
 */
package su.gardevia.engine.proto;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class WorldDownloadJob extends JobService {
  @Override public boolean onStartJob(JobParameters parameters){
    return WorldDownloadRunner.attachJob(this, parameters);
  }

  @Override public boolean onStopJob(JobParameters parameters){
    return WorldDownloadRunner.stopJob(this, parameters);
  }

  @Override public void onNetworkChanged(JobParameters parameters){
    WorldDownloadRunner.networkChanged(this, parameters);
  }
}
