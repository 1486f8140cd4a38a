package com.bradeno.kotor;

import downloader.DownloaderServiceBase;

/**
 * The downloader service for the expansion files.
 */
public class DownloaderService extends DownloaderServiceBase {
  /**
   * Salt used by the downloader service.
   */
  public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0};

}
