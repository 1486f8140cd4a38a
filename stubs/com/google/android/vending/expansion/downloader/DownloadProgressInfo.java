package com.google.android.vending.expansion.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the expansion downloader library's progress record, which no registry serves:
 * bytes done of the total, the time left in ms and the speed in bytes per ms.
 */
public class DownloadProgressInfo implements Parcelable {
  public long mOverallTotal;
  public long mOverallProgress;
  public long mTimeRemaining;
  public float mCurrentSpeed;

  public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
    mOverallTotal = overallTotal;
    mOverallProgress = overallProgress;
    mTimeRemaining = timeRemaining;
    mCurrentSpeed = currentSpeed;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeLong(mOverallTotal);
    parcel.writeLong(mOverallProgress);
    parcel.writeLong(mTimeRemaining);
    parcel.writeFloat(mCurrentSpeed);
  }

  public static final Creator<DownloadProgressInfo> CREATOR = new Creator<DownloadProgressInfo>() {
    @Override
    public DownloadProgressInfo createFromParcel(Parcel parcel) {
      return new DownloadProgressInfo(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readFloat());
    }

    @Override
    public DownloadProgressInfo[] newArray(int size) {
      return new DownloadProgressInfo[size];
    }
  };
}
