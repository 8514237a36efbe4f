package com.belvidex.village.library;

/**
 * A download of one media item into the cache folder. The app only keeps a list of slots for
 * them (ConstantsNew.DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST, filled with nulls), and starts
 * none, so the class has no members.
 */
public class DownloadMediaToCacheTask {
}
