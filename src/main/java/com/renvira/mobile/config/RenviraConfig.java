package com.renvira.mobile.config;

/**
 * Build-time switches and limits. All are compile-time constants, so their values are copied into
 * every class that reads them; changing one needs those classes rebuilt, and code behind a false
 * boolean flag can be dropped by the compiler.
 */
public class RenviraConfig
{
    public static final boolean PRODUCTION_SERVICES = true;

    // fulltext alerts/notifications tasks
    public static final int RENVIRA_FULLTEXT_ALERTTASKS = 1;

    public static final boolean enableSentry = true;
    public static final boolean enableDebugTrace = false;

    public static final int RENVIRA_SYNC_IDLETIMER = 1;

    public static final int RENVIRA_SYNC_ITEMS = 50;
    /**
     * The first sync fetches a larger batch than later ones: 100 against 50.
     */
    public static final int RENVIRA_SYNC_ITEMS_FIRST = 100;
    public static final int RENVIRA_WEBONLY_ITEMS = 30;

    public static final boolean SYNC_V4 = true;

    // limit for smart lists on the editor (edit/delete) page
    public static final int SMARTLIST_EDITOR_LIMIT = 199;

    // limit for pdf annots actions in the queue
    public static final int PDF_ANNOTS_MAX_IN_QUEUE = 32;

    // flush annotations queue if this size (MB) is reached
    public static final int PDF_ANNOTS_WRITE_SIZE_MB = 250;

    // maximum number of ai letters to ask
    public static final int PDFREADER_AI_LIMIT = 1000000;

    // number of characters in ai answer
    public static final int PDFREADER_AI_ANSWER_MAX = 512;

    // enable renvira intro configuration
    public static final boolean RENVIRA_ENABLE_INTRO = false;

    // disable pubmed and google scholar
    public static final int RENVIRA_DISABLE_PUBMED = 1;
    public static final int RENVIRA_DISABLE_GSCHOLAR = 1;

    public static final int RENVIRA_DISABLE_ITEMSNUM = 1;

    // delay before starting sync
    public static final float SYNC_START_DELAY = 3.0f;

    // delay between tasks
    public static final float SYNC_TASK_DELAY = 2.0f;
    public static final float SYNC_TASK_DELAY_LONG = 4.0f;

    // faster delay in a loop
    public static final float SYNC_QUICK_DELAY = 0.05f;

    // delay on a worker loop
    public static final float SYNC_WORKER_LOOPTO = 2.0f;
    public static final float SYNC_WORKER_GRACETIME = 0.5f;
    public static final int SYNC_WORKER_GRACE_COUNT = 10;

    public static final boolean enableListCount = true;

    public static final int RENVIRA_ENCRYPT_AUTHTOKEN = 1;

    // log and mixpanel
    public static final boolean RCMIXPANEL_TRACK = true;

    // max count of items that can be collapsed in a list view
    public static final int DEF_LIST_ITEMS_COLLAPSE = 10;

    // connection to renvira (normal)
    public static final int timeoutConnection = 10000;
    public static final int timeoutSocketReq = 0;

    // connection to other services (e.g. pubmed) where we need to be faster
    public static final int timeoutConnectionDown = 5000;
    public static final int timeoutSocketDown = 0;

    // limits for gzip use and download size
    public static final int GZIP_USE_LIMIT = 1024;
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes, i.e. 1 MiB.
     */
    public static final int MAX_DOWNLOAD_BYTES = 1 * 1024 * 1024;
    public static final float PDF_NOTE_ICON_SIZE = 32;

    /**
     * 16384 = 16 * 1024; a field name may be at most 64.
     */
    public static final int FIELD_VALUE_MAXLEN = 16384;
    public static final int FIELD_NAME_MAXLEN = 64;

    // max chars per display box + number of items for autocomplete
    public static final int SCANTEXT_MAX_CHARS = 256;
    public static final int SCANTEXT_MAX_ITEMS = 16;

    // maximum length of saved instance state
    public static final long MAX_SAVEDINSTANCE_LEN = 1020 * 1024;

    // minimum free space (MB) required
    public static final long MIN_FREE_SPACE_DATABASE_MB = 50;
    /**
     * Downloads need twice the free space the database does: 100 MB against 50 MB.
     */
    public static final long MIN_FREE_SPACE_DOWNLOAD_MB = 100;

    public static final int RENVIRA_PASS_MIN = 5;
}
