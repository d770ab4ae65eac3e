/*
 * Downloads one image from a remote device segment by segment, rebuilds the bytes, decodes them
 * into a Bitmap and hands the result to a callback. A loader is built from one of three trigger
 * messages, and start derives the segment range from it. requestSegments then asks for the missing
 * spans, while the two receive methods store arriving segments in a TreeMap keyed by segment index
 * and decide when to ask again. A retry timer and a two-minute request timer, both run through the
 * callback, drive resends and failure. When no span is left to request, the loader goes idle and
 * pictureReceived joins, saves, decodes and classifies the image.
 */
package com.lorvinex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.lorvinex.alarm.message.AlarmMessage;
import com.lorvinex.alarm.message.AlarmV3Message;
import com.lorvinex.confparam.param.ConfDeviceModel;
import com.lorvinex.image.message.CameraShootDoneMessage;
import com.lorvinex.image.message.CreateRoiMessage;
import com.lorvinex.image.message.GetRoiDataMessage;
import com.lorvinex.image.message.ImageDataMessage;
import com.lorvinex.image.message.ProtoImageDataMessage;
import com.lorvinex.image.message.ReqImageDataMessage;
import com.lorvinex.image.message.RoiDataMessage;
import com.lorvinex.message.IActiveMessageSend;
import com.lorvinex.smartexp.ITimer;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.util.AppPreferences;
import com.lorvinex.util.ByteBufferAccess;
import com.lorvinex.util.Utility;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

/**
 * All progress lives in the mutable fields below, so one instance serves a single download and is
 * reset only by start from the idle state.
 */
public class ImageLoader {

    /**
     * Expected decoded sizes for the camera-shoot path; pictureReceived compares a bitmap's width
     * and height with these pairs to pick a scale target and a detector setting, e.g. a 320x240
     * thumbnail is scaled to 1280x960.
     */
    private static final int MT9M031_THUMB_WIDTH = 320;
    private static final int MT9M031_THUMB_HEIGHT = 240;
    private static final int MT9M031_IMAGE_WIDTH = 1280;
    private static final int MT9M031_IMAGE_HEIGHT = 960;
    private static final int AR0331_THUMB_WIDTH = 320;
    private static final int AR0331_THUMB_HEIGHT = 180;
    private static final int AR0331_IMAGE_WIDTH = 1920;
    private static final int AR0331_IMAGE_HEIGHT = 1080;
    private static final int AR0331_UNCROPPED_THUMB_WIDTH = 340;
    private static final int AR0331_UNCROPPED_THUMB_HEIGHT = 256;
    private static final int AR0331_UNCROPPED_IMAGE_WIDTH = 2040;
    private static final int AR0331_UNCROPPED_IMAGE_HEIGHT = 1536;
    /**
     * The day size is the scale target for alarm thumbnails; the night size is only a match key,
     * and a full alarm image of exactly 752x480 selects the night detector setting.
     */
    private static final int FULL_DAY_PIC_WIDTH = 1024;
    private static final int FULL_DAY_PIC_HEIGHT = 768;
    private static final int FULL_NIGHT_PIC_WIDTH = 752;
    private static final int FULL_NIGHT_PIC_HEIGHT = 480;
    // added for Texas Ranger pics
    private static final int DATA_ADDONS_LEN = 13;
    // Image Loader
    private static final int IL_LONG_RETRY_TIMEOUT = 5000;
    /**
     * Retry delays passed to startTimer: the long one is armed after every request, and the short
     * one after each accepted segment, so a quiet gap of that length triggers a resend of the gap
     * request.
     */
    private static final int IL_SHORT_RETRY_TIMEOUT = 250;
    private static final int IL_REQ_TIMEOUT = 120000; // 2 min
    /**
     * FAILED is reached only through fail() or requestTimeout; start then calls resume, which acts
     * only while LOADING, so a failed loader stays inert.
     */
    private static final int IL_STATE_IDLE = 0;
    private static final int IL_STATE_LOADING = 1;
    private static final int IL_STATE_FAILED = 2;
    // minimal distance between missing segments where they are included into one span
    private static final int MIN_SPAN_DIST = 5;
    /**
     * Addresses are swapped relative to the trigger message, so requests go back to its sender,
     * and receive accepts only messages whose src equals dst.
     */
    protected final int src;
    protected final int dst;
    protected final long slotNo;
    protected int state = IL_STATE_IDLE;
    private final AlarmMessage alarmMessage;
    private final AlarmV3Message alarmV3Message;
    private final CameraShootDoneMessage cameraShootDoneMessage;
    /**
     * Bytes per segment; a segment index times this value is the byte position used for the
     * end-of-image, completion and progress checks.
     */
    private final int imgSegmentSize;
    /**
     * Limits how many spans one request may carry (see spanCount in requestSegments).
     */
    private final int maxPayload;
    /**
     * Set by each accepted segment; cleared when a request is sent or when retryTimeout defers, so
     * retryTimeout resends only if nothing arrived since its last check.
     */
    private boolean receivedData;
    /**
     * Same role for requestTimeout: any arrival within the two-minute window re-arms that timer
     * instead of failing.
     */
    private boolean receivedData2;
    /**
     * In ROI mode, the last segment of the final requested span, or -1 when that span has no
     * positive start or count; reaching it makes receive issue the next request at once.
     */
    private Integer lastRequestedSpanSegment = null;
    private IImageLoaderCallback loaderCallback;
    /**
     * Null only before start; loadThumbnail then falls back to the preference.
     */
    private Boolean loadThumb;
    private Long deviceModel;
    /**
     * Segments keyed by index (relative to imgStart for alarm images, the raw segment_number for
     * ROI data); the ascending key order lets requestSegments find gaps and pictureReceived
     * concatenate in order.
     */
    private TreeMap<Integer, ProtoImageDataMessage> dataMessages;
    /**
     * Random id sent with CreateRoiMessage; the header of ROI segment 0 must echo it before its
     * length field is adopted.
     */
    private Long requestId;
    /**
     * Expected byte length; for a camera-shoot loader it stays unset by start and is filled from
     * the ROI header.
     */
    private Integer imgLen;
    /**
     * First device segment to fetch; imgOffset is the byte offset inside it and is sent along with
     * ReqImageDataMessage.
     */
    private long imgStart;
    private int imgOffset;
    /**
     * Last reported percentage, reset to -1 by start so the first computed value is always
     * reported.
     */
    private int loadingPercent;
    private int receivedSegmentsCount;
    private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    private Context context;

    /**
     * Each constructor keeps exactly one of the three trigger-message fields non-null, and the
     * rest of the class branches on which one it is.
     */
    ImageLoader(AlarmMessage message, int maxPayload, IImageLoaderCallback callback, Context context) {
        this.loaderCallback = callback;
        this.src = message.dst;
        this.dst = message.src;
        this.imgSegmentSize = message.imgSegmentSize;
        this.slotNo = message.slotNr;
        this.alarmMessage = message;
        this.alarmV3Message = null;
        this.cameraShootDoneMessage = null;
        this.maxPayload = maxPayload;
        this.context = context;
    }

    ImageLoader(AlarmV3Message message, int maxPayload, IImageLoaderCallback callback, Context context) {
        this.loaderCallback = callback;
        this.src = message.dst;
        this.dst = message.src;
        this.imgSegmentSize = message.imgSegmentSize;
        this.slotNo = message.slotNr;
        this.alarmMessage = null;
        this.alarmV3Message = message;
        this.cameraShootDoneMessage = null;
        this.maxPayload = maxPayload;
        this.context = context;
    }

    /**
     * The camera-shoot trigger supplies the slot from sequence_id and carries no offsets or
     * lengths, so those come later from the ROI header.
     */
    ImageLoader(CameraShootDoneMessage message, int maxPayload, IImageLoaderCallback callback, Context context) {
        this.loaderCallback = callback;
        this.src = message.dst;
        this.dst = message.src;
        this.imgSegmentSize = message.img_segment_size;
        this.slotNo = message.sequence_id;
        this.alarmMessage = null;
        this.alarmV3Message = null;
        this.cameraShootDoneMessage = message;
        this.maxPayload = maxPayload;
        this.context = context;
    }

    /**
     * Starts only from idle and only with a non-null loadThumb; a null loadThumb in idle does
     * nothing, and any other state just resumes.
     */
    public void start(Long deviceModel, Boolean loadThumb) {
        if (state == IL_STATE_IDLE) {
            if (loadThumb != null) {
                state = IL_STATE_LOADING;
                this.deviceModel = deviceModel;
                this.loadThumb = loadThumb;
                receivedData = false;
                receivedData2 = false;
                receivedSegmentsCount = 0;
                loadingPercent = -1;

                if (loadThumb) {
                    if (alarmMessage != null) {
                        // Splits a byte offset into segment and remainder, e.g. thumbOffset 1000
                        // with segment size 256 gives imgStart 3 and imgOffset 1000 - 768 = 232.
                        imgStart = alarmMessage.thumbOffset / imgSegmentSize;
                        imgOffset = (int) (alarmMessage.thumbOffset - alarmMessage.thumbOffset / imgSegmentSize * imgSegmentSize);
                        imgLen = alarmMessage.thumbLen;
                    } else if (alarmV3Message != null) {
                        imgStart = alarmV3Message.thumbOffset / imgSegmentSize;
                        imgOffset = (int) (alarmV3Message.thumbOffset - alarmV3Message.thumbOffset / imgSegmentSize * imgSegmentSize);
                        imgLen = alarmV3Message.thumbLen;
                    } else if (cameraShootDoneMessage != null) {
                        // A camera-shoot thumbnail leaves imgLen as it was; the length arrives in
                        // the header of ROI segment 0.
                        imgStart = 0;
                        imgOffset = 0;
                    }
                } else {
                    // Full pictures always start at segment 0, byte 0; a camera-shoot full picture
                    // gets its length from the ROI header.
                    imgStart = 0;
                    imgOffset = 0;
                    if (alarmMessage != null) {
                        imgLen = (int) alarmMessage.picLen;
                    } else if (alarmV3Message != null) {
                        imgLen = (int) alarmV3Message.picLen;
                    }
                }
                // A fresh map discards segments kept by an earlier cancel, so a restart downloads
                // everything again.
                dataMessages = new TreeMap<>();
                // requestSegments arms the retry timer itself; the overall request timer is armed
                // afterwards.
                requestSegments();

                loaderCallback.startTimer(IL_REQ_TIMEOUT, requestTimeout);
            }
        } else {
            resume();
        }
    }

    /**
     * Keeps LOADING and all received segments; a later start calls resume, which re-requests only
     * what is still missing.
     */
    public void pause() {
        if (state == IL_STATE_LOADING) {
            stopAllTimers();
        }
    }

    private void resume() {
        if (state == IL_STATE_LOADING) {
            requestSegments();
            loaderCallback.startTimer(IL_REQ_TIMEOUT, requestTimeout);
        }
    }

    /**
     * Returns to idle so start can begin again; the callback hears about it only if a download was
     * running.
     */
    public void cancel() {
        if (state == IL_STATE_LOADING) {
            state = IL_STATE_IDLE;
            stopAllTimers();

            loaderCallback.loadingCancelled();
        }
    }

    /**
     * Same as a request timeout: marks the loader failed, stops both timers and reports
     * loadingTimeout.
     */
    public void fail() {
        if (state == IL_STATE_LOADING) {
            state = IL_STATE_FAILED;
            stopAllTimers();

            loaderCallback.loadingTimeout();
        }
    }

    boolean isLoading() {
        return state == IL_STATE_LOADING;
    }

    /**
     * Resends the gap request only if nothing arrived since the last check; otherwise clears the
     * flag and checks again after the long delay, so a request still streaming in is not repeated.
     */
    private final Runnable retryTimeout = new Runnable() {
        @Override
        public void run() {
            if (state != IL_STATE_LOADING) {
                return;
            }

            if (!receivedData) {
                requestSegments();
            } else {
                receivedData = false;

                loaderCallback.startTimer(IL_LONG_RETRY_TIMEOUT, this);
            }
        }
    };

    /**
     * If any segment arrived in the last window, re-arms for another two minutes; a full silent
     * window fails the download.
     */
    private final Runnable requestTimeout = new Runnable() {
        @Override
        public void run() {
            if (state != IL_STATE_LOADING) {
                return;
            }

            if (receivedData2) {
                receivedData2 = false;
                loaderCallback.startTimer(IL_REQ_TIMEOUT, this);
                return;
            }

            state = IL_STATE_FAILED;
            stopAllTimers();

            loaderCallback.loadingTimeout();
        }
    };

    /**
     * With no explicit choice, loads the thumbnail unless the preference asks for full images.
     */
    private boolean loadThumbnail() {
        return loadThumb == null ? !appPrefs.getValue().getLoadFullImage() : loadThumb;
    }

    /**
     * Clearing both flags keeps stale activity from re-arming a timer later.
     */
    private void stopAllTimers() {
        receivedData = false;
        receivedData2 = false;

        loaderCallback.stopTimer(retryTimeout);
        loaderCallback.stopTimer(requestTimeout);
    }

    /**
     * Writes only when storage permission is granted, autosave is enabled and the stored folder
     * URI resolves to a tree; every failure is only logged. The name uses the accessed device id
     * as four hex digits, e.g. id 0x1A2B, slot 7, thumbnail gives 1A2B_old_7_thumb.jpg. The
     * skipped prefix matches the decode offsets in pictureReceived: DATA_ADDONS_LEN bytes for
     * camera-shoot data, 40 bytes for a full alarm image, none for an alarm thumbnail.
     */
    private void saveTexasRangerImage(byte[] imgData, boolean highres, boolean scaled) {
        if (SmartApp.checkPermissions(SmartApp.Permission.STORAGE, context)) {
            if (appPrefs.getValue().getEnableImageAutosave()) {
                Uri uri = appPrefs.getValue().getImageAutosaveDirUri();
                DocumentFile fl = null;
                if(uri != null) {
                    fl = DocumentFile.fromTreeUri(context, uri);
                }
                if(fl != null) {

                    String id = String.format(Locale.US, "%04X", SmartApp.instance().getAccessedDevice().getId());
                    String name;
                    int offset;
                    if (highres) {
                        // hdr picture
                        offset = DATA_ADDONS_LEN;
                        name = id + "_hdr_" + slotNo + "-1_" + roiId + (scaled ? "_thumb.jpg" : ".jpg");
                    } else {
                        // old picture
                        offset = scaled ? 0 : 40;
                        name = id + "_old_" + slotNo + (scaled ? "_thumb.jpg" : ".jpg");
                    }

                    DocumentFile df = fl.createFile("application/octet-stream", name);
                    if (df != null) {
                        BufferedOutputStream outStream = null;
                        try {
                            outStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(df.getUri()));
                            outStream.write(imgData, offset, imgData.length - offset);
                        } catch (Exception e) {
                            Timber.e(e, "Error opening image file");
                        } finally {
                            try {
                                if (outStream != null) {
                                    outStream.close();
                                }
                            } catch (IOException e) {
                                Timber.e(e, "Error closing image file");
                            }
                        }
                    } else {
                        Timber.e("Error creating image file");
                    }

                }
            }
        }
    }

    /**
     * Always ends in the callback; bmp, detectorSetting and isPreview stay null when there is no
     * map, and bmp and detectorSetting stay null when decoding fails.
     */
    private void pictureReceived() {
        Bitmap bmp = null;
        ImageConst.DetectorSetting detectorSetting = null;
        Boolean isPreview = null;

        if (dataMessages != null) {
            // The buffer is capped at the expected length, so bytes received beyond imgLen are not
            // kept; copying stops at the first segment that does not fit, and that event is logged
            // and recorded.
            int nDataLen = Math.max(0, Math.min(imgLen, receivedDataLength()));
            byte[] imgData = new byte[nDataLen];

            if (cameraShootDoneMessage == null) {
                int offset = 0;
                // Keys iterate in ascending order, so the segments are packed back to back in
                // segment order.
                for (Integer key : dataMessages.navigableKeySet()) {
                    ImageDataMessage msg = (ImageDataMessage) dataMessages.get(key);

                    try {
                        System.arraycopy(Objects.requireNonNull(msg).imageData, 0, imgData, offset, msg.imageData.length);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Timber.e("Received image data past image length");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        break;
                    }
                    offset += msg.imageData.length;
                }
            } else {
                int offset = 0;
                for (Integer key : dataMessages.navigableKeySet()) {
                    RoiDataMessage msg = (RoiDataMessage) dataMessages.get(key);

                    try {
                        System.arraycopy(Objects.requireNonNull(msg).img_data, 0, imgData, offset, msg.img_data.length);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Timber.e("Received image data past image length");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        break;
                    }
                    offset += msg.img_data.length;
                }
            }

            if (cameraShootDoneMessage == null) {
                // An alarm thumbnail is decoded from byte 0, scaled to 1024x768 and always gets
                // the day setting.
                if (loadThumbnail()) {
                    isPreview = true;
                    saveTexasRangerImage(imgData, false, true);
                    bmp = BitmapFactory.decodeByteArray(imgData, 0, nDataLen);
                    if (bmp != null) {
                        // scale image for daylight only
                        bmp = Utility.scaleBitmap(bmp, FULL_DAY_PIC_WIDTH, FULL_DAY_PIC_HEIGHT);
                        detectorSetting = ImageConst.DetectorSetting.OLD_DAY_PIR_2_1_FT_V3;
                    } else {
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.log("E/TAG: Decoding bitmap FAILED: "+ "dev=" + String.format("%04X", deviceModel) +
                                " thumb=TRUE");
                        crashlytics.recordException(new Throwable("Bitmap decoding failed"));
                    }
                } else {
                    isPreview = false;
                    saveTexasRangerImage(imgData, false, false);
                    // A full alarm image is decoded after skipping 40 bytes, and only if more than
                    // 40 bytes exist; exactly 752x480 means night, any other size day.
                    bmp = nDataLen > 40 ? BitmapFactory.decodeByteArray(imgData, 40, nDataLen - 40) : null;
                    if (bmp != null) {
                        int nWidth = bmp.getWidth();
                        int nHeight = bmp.getHeight();

                        if ((nWidth == FULL_NIGHT_PIC_WIDTH) && (nHeight == FULL_NIGHT_PIC_HEIGHT)) {
                            detectorSetting = ImageConst.DetectorSetting.OLD_NIGHT_PIR_2_1_FT_V3;
                        } else {
                            detectorSetting = ImageConst.DetectorSetting.OLD_DAY_PIR_2_1_FT_V3;
                        }
                    } else {
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.log("E/TAG: Decoding bitmap FAILED: "+ "dev=" + String.format("%04X", deviceModel) +
                                " thumb=FALSE");
                        crashlytics.recordException(new Throwable("Bitmap decoding failed"));
                    }
                }
            } else {
                // image data starts after DATA_ADDONS_LEN header bytes
                bmp = nDataLen > DATA_ADDONS_LEN
                        ? BitmapFactory.decodeByteArray(imgData, DATA_ADDONS_LEN, nDataLen - DATA_ADDONS_LEN) : null;

                // In the camera-shoot path the decoded size picks both the scale target
                // (thumbnails only) and the getDetectorSetting overload; any size not matched
                // falls to the last branch.
                if (bmp != null) {
                    Timber.i("pictureReceived: dev=%04X thumb=%s w=%s h=%s", deviceModel, loadThumbnail(), bmp.getWidth(), bmp.getHeight());
                    if (loadThumbnail()) {
                        isPreview = true;
                        saveTexasRangerImage(imgData, true, true);
                        if ((bmp.getWidth() == MT9M031_THUMB_WIDTH) && (bmp.getHeight() == MT9M031_THUMB_HEIGHT)) {
                            // MT9M031 320x240 -> 1280x960
                            bmp = Utility.scaleBitmap(bmp, MT9M031_IMAGE_WIDTH, MT9M031_IMAGE_HEIGHT);
                            detectorSetting = ConfDeviceModel.getDetectorSetting(deviceModel, false);

                        } else if ((bmp.getWidth() == AR0331_UNCROPPED_THUMB_WIDTH) && (bmp.getHeight() == AR0331_UNCROPPED_THUMB_HEIGHT)) {
                            // AR0331 340x256 -> 2040x1536
                            bmp = Utility.scaleBitmap(bmp, AR0331_UNCROPPED_IMAGE_WIDTH, AR0331_UNCROPPED_IMAGE_HEIGHT);
                            detectorSetting = ConfDeviceModel.getDetectorSetting(deviceModel, true, true);

                        } else {
                            // AR0331 320x180 -> 1920x1080
                            bmp = Utility.scaleBitmap(bmp, AR0331_IMAGE_WIDTH, AR0331_IMAGE_HEIGHT);
                            detectorSetting = ConfDeviceModel.getDetectorSetting(deviceModel, true);
                        }
                    } else {
                        isPreview = false;
                        saveTexasRangerImage(imgData, true, false);
                        if ((bmp.getWidth() == MT9M031_IMAGE_WIDTH) && (bmp.getHeight() == MT9M031_IMAGE_HEIGHT)) {
                            // MT9M031 1280x960
                            detectorSetting = ConfDeviceModel.getDetectorSetting(deviceModel, false);

                        } else if ((bmp.getWidth() == AR0331_UNCROPPED_IMAGE_WIDTH) && (bmp.getHeight() == AR0331_UNCROPPED_IMAGE_HEIGHT)) {
                            // AR0331 2040x1536
                            detectorSetting = ConfDeviceModel.getDetectorSetting(deviceModel, true, true);

                        } else {
                            // AR0331 1920x1080
                            detectorSetting = ConfDeviceModel.getDetectorSetting(deviceModel, true);
                        }
                    }
                } else {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("E/TAG: Decoding bitmap FAILED: "+ "dev=" + String.format("%04X", deviceModel) +
                            " thumb=" + loadThumbnail());
                    crashlytics.recordException(new Throwable("Bitmap decoding failed"));
                }
            }
        }

        // Sent whether or not decoding succeeded.
        loaderCallback.pictureReceived(bmp, detectorSetting, isPreview);
    }

    /**
     * Sums payload lengths in a long and clamps to Integer.MAX_VALUE, so a huge total cannot wrap
     * negative.
     */
    private int receivedDataLength() {
        long total = 0;
        for (ProtoImageDataMessage msg : dataMessages.values()) {
            if (msg instanceof RoiDataMessage) {
                total += ((RoiDataMessage) msg).img_data.length;
            } else if (msg instanceof ImageDataMessage) {
                total += ((ImageDataMessage) msg).imageData.length;
            }
        }
        return (int) Math.min(total, Integer.MAX_VALUE);
    }

    /**
     * Builds the next request from the gaps in dataMessages, or finishes the download when nothing
     * is missing.
     */
    private void requestSegments() {
        // How many spans fit in one request, e.g. maxPayload 64 gives (59 / 4) - 2 = 12.
        int spanCount = (maxPayload - 5) / 4 - 2;
        List<ProtoImageDataMessage.ImageDataSpan> spans = new LinkedList<>();

        // A camera-shoot loader with no segments first asks the device to create the image; the
        // replies arrive as ROI data. The request carries a random non-negative id, a thumbnail
        // flag (1 or 0), the value 1 and the JPEG quality preference.
        if ((cameraShootDoneMessage == null ? false : dataMessages.size() == 0)) {
            this.requestId = (long) new Random().nextInt(Integer.MAX_VALUE);

            loaderCallback.send(new CreateRoiMessage(this.src, this.dst, this.slotNo, this.requestId,
                    loadThumbnail() ? 1 : 0, 1, appPrefs.getValue().getJpegQuality()));

            loaderCallback.startTimer(IL_LONG_RETRY_TIMEOUT, retryTimeout);

            // -1 stops the last-span rule in receive from firing before a real span is requested.
            this.lastRequestedSpanSegment = -1;
            return;
        }

        // Starting at -1 makes a missing segment 0 count as a gap. Example with imgStart 0 and
        // keys {0,1,4,5,12}: at key 4 the span (2,2) is added; at key 12 the next gap starts at 6,
        // and 6 - 2 - 2 = 2 < MIN_SPAN_DIST, so that span grows to count 12 - 2 = 10, covering
        // 2..11 and re-requesting 4 and 5.
        int startIdx = -1;
        ProtoImageDataMessage.ImageDataSpan span = null;
        for (int segNr : dataMessages.navigableKeySet()) {
            if (segNr > startIdx + 1) {
                if (spans.size() < spanCount) {
                    int missingSegNr = (int) (imgStart + startIdx + 1);

                    if (span != null && missingSegNr - span.segment_number - span.segment_count < MIN_SPAN_DIST) {
                        span.segment_count = (int) (imgStart + segNr) - span.segment_number;
                        Timber.d("ROI: Adding continuous %d %d", span.segment_number, span.segment_count);
                    } else {
                        span = new ProtoImageDataMessage.ImageDataSpan(missingSegNr, segNr - (startIdx + 1));
                        Timber.d("ROI: Adding new span %d %d", span.segment_number, span.segment_count);
                        spans.add(span);
                    }
                } else {
                    // Any further gaps are left for a later round.
                    Timber.d("ROI: Max span count is exceeded");
                    break;
                }
            }
            startIdx = segNr;
        }

        try {
            // The highest received index; on an empty map startIdx stays -1, so the tail check
            // starts from segment 0.
            startIdx = dataMessages.lastKey();
        } catch (NoSuchElementException e) {
            // no segments received yet
        }
        // With a known length, adds a span with count 0 after the last received segment when it
        // ends short, e.g. size 256, imgLen 1000, last key 2: 3 * 256 = 768 < 1000 gives span
        // (imgStart + 3, 0).
        if (imgLen != null && imgLen != 0) {
            if ((startIdx + 1) * imgSegmentSize < imgLen) {
                Timber.d("ROI: End of image is missing %d %d %d", startIdx + 1, imgSegmentSize, imgLen);
                spans.add(new ProtoImageDataMessage.ImageDataSpan((int) (imgStart + startIdx + 1), 0));
            }
        } else if (spans.isEmpty()) {
            spans.add(new ProtoImageDataMessage.ImageDataSpan((int) imgStart, 0));
        }

        // An empty span list means the image is complete: go idle, stop the timers and assemble.
        if (!spans.isEmpty()) {
            receivedData = false;

            if (cameraShootDoneMessage == null) {
                ReqImageDataMessage msg = new ReqImageDataMessage(this.src, this.dst, (int) this.slotNo, this.imgOffset, spans);
                loaderCallback.send(msg);
            } else {
                // roiId comes from the first ROI reply, so the request names the same image.
                GetRoiDataMessage msg = new GetRoiDataMessage(this.src, this.dst, this.roiId, spans);
                ProtoImageDataMessage.ImageDataSpan s = spans.get(spans.size() - 1);
                // A trailing count-0 span, or one starting at segment 0, leaves no concrete end,
                // so -1 disables the early re-request.
                if (s.segment_number > 0 && s.segment_count > 0) {
                    this.lastRequestedSpanSegment = s.segment_number + s.segment_count - 1;
                } else {
                    this.lastRequestedSpanSegment = -1;
                }
                loaderCallback.send(msg);
                Timber.d("ROI: %s", msg.toString());
            }

            loaderCallback.startTimer(IL_LONG_RETRY_TIMEOUT, retryTimeout);
        } else {
            state = IL_STATE_IDLE;
            stopAllTimers();

            pictureReceived();
        }
    }

    /**
     * Accepts only while loading, from the requested device and slot, and at or after imgStart;
     * segments from other downloads are ignored.
     */
    public void receive(ImageDataMessage message) {
        if (state == IL_STATE_LOADING && message.src == dst &&
                message.slotNr == slotNo && message.frameNr >= imgStart) {

            Timber.d("IMG: Received IMAGE_DATA frame_nr %d slot %d length %d", message.frameNr, message.slotNr, message.imageData.length);

            receivedData = true;
            receivedData2 = true;

            // Stored relative to imgStart, the same base requestSegments subtracts when building
            // spans.
            int idx = (int) (message.frameNr - imgStart);
            // Segments past the expected length are dropped and do not re-arm the retry timer.
            if (idx * imgSegmentSize < imgLen) {
                // A duplicate replaces the stored copy without raising the count, so progress does
                // not overshoot.
                if (!dataMessages.containsKey(idx)) {
                    receivedSegmentsCount++;
                }
                dataMessages.put(idx, message);

                // Percent of the expected length, e.g. 3 segments of 256 bytes with imgLen 1000
                // gives 76800 / 1000 = 76.
                int perc = receivedSegmentsCount * imgSegmentSize * 100 / imgLen;
                if (perc != loadingPercent) {
                    loadingPercent = perc;

                    loaderCallback.pictureProgress(perc);
                }

                // A short segment is treated as the end of the data, so the gaps are computed
                // again at once, which either requests them or completes.
                if (message.imageData.length < imgSegmentSize) {
                    Timber.d("IMG: Data length: %d imgSegSize: %d", message.imageData.length, imgSegmentSize);

                    loaderCallback.stopTimer(retryTimeout);
                    requestSegments();
                } else if (imgLen != null && dataMessages.size() * imgSegmentSize >= imgLen) {
                    Timber.d("IMG: Data messages size: %d imgSegSize: %d imgLen: %d",
                            dataMessages.size(), imgSegmentSize, imgLen);

                    loaderCallback.stopTimer(retryTimeout);
                    requestSegments();
                } else if (lastRequestedSpanSegment != null && lastRequestedSpanSegment > -1 && message.frameNr >= lastRequestedSpanSegment) {
                    Timber.d("IMG: Last requested segment received %d", lastRequestedSpanSegment);

                    loaderCallback.stopTimer(retryTimeout);
                    requestSegments();
                } else {
                    // Otherwise waits for a short quiet gap: each arrival restarts the 250 timer,
                    // and retryTimeout resends the gap request only once no segment came in.
                    loaderCallback.stopTimer(retryTimeout);
                    loaderCallback.startTimer(IL_SHORT_RETRY_TIMEOUT, retryTimeout);
                    receivedData = false;
                }
            }
        }
    }

    // Texas Ranger Image
    private Integer roiId;
    /**
     * The first accepted message fixes roiId, and later ones must carry the same id.
     */
    public void receive(RoiDataMessage message) {
        if (state == IL_STATE_LOADING && message.src == dst && (roiId == null || message.roi_id == roiId)) {

            if (roiId == null) {
                roiId = message.roi_id;
            }

            Timber.d("ROI: Received ROI_DATA segment_nr %d roi_id %d length %d", message.segment_number, message.roi_id, message.img_data.length);

            // Segment 0 opens with a little-endian header: a byte that must be at least 1, then
            // the request id, then the length; the length is taken only when the id matches the
            // one sent.
            if (message.segment_number == 0) {
                ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(message.img_data).order(ByteOrder.LITTLE_ENDIAN));
                if (bba.getUnsignedByte() >= 1) {
                    long requestId = bba.getUnsignedInt();
                    if (this.requestId == requestId) {
                        this.imgLen = (int) bba.getUnsignedInt();
                        // skip the following header field
                        bba.getUnsignedInt();
                    }
                }
            }

            receivedData = true;
            receivedData2 = true;

            int idx = message.segment_number;
            // While the length is unknown every segment is kept.
            if (imgLen == null || idx * imgSegmentSize < imgLen) {
                if (!dataMessages.containsKey(idx)) {
                    receivedSegmentsCount++;
                }
                dataMessages.put(idx, message);

                // Capped at 100 and reported as 0 until the length is known.
                int perc = imgLen != null ? Math.min(100, receivedSegmentsCount * imgSegmentSize * 100 / imgLen) : 0;
                if (perc != loadingPercent) {
                    loadingPercent = perc;

                    loaderCallback.pictureProgress(perc);
                }

                // Same completion rules as the alarm-image receive, applied to segment_number.
                if (message.img_data.length < imgSegmentSize) {
                    Timber.d("ROI: Data length: %d imgSegSize: %d", message.img_data.length, imgSegmentSize);

                    loaderCallback.stopTimer(retryTimeout);
                    requestSegments();
                } else if (imgLen != null && dataMessages.size() * imgSegmentSize >= imgLen) {
                    Timber.d("ROI: Data messages size: %d imgSegSize: %d imgLen: %d",
                            dataMessages.size(), imgSegmentSize, imgLen);

                    loaderCallback.stopTimer(retryTimeout);
                    requestSegments();
                } else if (lastRequestedSpanSegment != null && lastRequestedSpanSegment > -1 &&
                        message.segment_number >= lastRequestedSpanSegment) {
                    Timber.d("ROI: Last requested segment received %d", lastRequestedSpanSegment);

                    loaderCallback.stopTimer(retryTimeout);
                    requestSegments();
                } else {
                    loaderCallback.stopTimer(retryTimeout);
                    loaderCallback.startTimer(IL_SHORT_RETRY_TIMEOUT, retryTimeout);
                    receivedData = false;
                }
            }
        }
    }

    /**
     * The callback also sends messages and runs timers for the loader; pictureReceived may get
     * nulls when no image was decoded.
     */
    public interface IImageLoaderCallback extends IActiveMessageSend, ITimer {
        void pictureReceived(Bitmap bmp, ImageConst.DetectorSetting detectorSetting, Boolean isPreview);

        void pictureProgress(int percent);

        void loadingTimeout();

        void loadingCancelled();
    }

}
