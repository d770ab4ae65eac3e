/*
 * Maps data-binding layout resources to the binding classes that wrap their inflated views. A
 * layout resource id is first translated through INTERNAL_LAYOUT_ID_LOOKUP to a local constant.
 * The root view's tag, which names the layout folder and file, then selects the binding class, so
 * the default and sw600dp variants of alarm, modem_log and siren each get their own class.
 * getLayoutId works the other way, from tag to resource id, and convertBrIdToString names bindable
 * property ids. collectDependencies adds the base adapters mapper so that its layouts resolve too.
 */
package com.lorvinex.smartexp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.smartexp.databinding.ActivityLoginBindingImpl;
import com.lorvinex.smartexp.databinding.ActivityPreLoginBindingImpl;
import com.lorvinex.smartexp.databinding.AlarmBindingImpl;
import com.lorvinex.smartexp.databinding.AlarmBindingSw600dpImpl;
import com.lorvinex.smartexp.databinding.CertUploadBindingImpl;
import com.lorvinex.smartexp.databinding.ModemLogBindingImpl;
import com.lorvinex.smartexp.databinding.ModemLogBindingSw600dpImpl;
import com.lorvinex.smartexp.databinding.ProcessFragmentBindingImpl;
import com.lorvinex.smartexp.databinding.ProgressOverlayBindingImpl;
import com.lorvinex.smartexp.databinding.SirenBindingImpl;
import com.lorvinex.smartexp.databinding.SirenBindingSw600dpImpl;
import com.lorvinex.smartexp.databinding.TitleBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The local constants start at 1 because SparseIntArray.get returns 0 for an absent key, and
   * getDataBinder treats 0 as "not a layout of this mapper".
   */
  private static final int LAYOUT_ACTIVITYLOGIN = 1;

  private static final int LAYOUT_ACTIVITYPRELOGIN = 2;

  private static final int LAYOUT_ALARM = 3;

  private static final int LAYOUT_CERTUPLOAD = 4;

  private static final int LAYOUT_MODEMLOG = 5;

  private static final int LAYOUT_PROCESSFRAGMENT = 6;

  private static final int LAYOUT_PROGRESSOVERLAY = 7;

  private static final int LAYOUT_SIREN = 8;

  private static final int LAYOUT_TITLE = 9;

  /**
   * Keyed by R.layout id and valued by the LAYOUT_ constants; the initial capacity matches the
   * nine entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(9);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pre_login, LAYOUT_ACTIVITYPRELOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.alarm, LAYOUT_ALARM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cert_upload, LAYOUT_CERTUPLOAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.modem_log, LAYOUT_MODEMLOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.process_fragment, LAYOUT_PROCESSFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.progress_overlay, LAYOUT_PROGRESSOVERLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.siren, LAYOUT_SIREN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.title, LAYOUT_TITLE);
  }

  /**
   * Resolves a single root view. Returns null for layouts not listed here, and throws when the
   * view has no tag or a tag that does not match the layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Zero means the layout is not in the lookup, so this mapper declines and returns null at the
    // end.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYLOGIN: {
          if ("layout/activity_login_0".equals(tag)) {
            return new ActivityLoginBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPRELOGIN: {
          if ("layout/activity_pre_login_0".equals(tag)) {
            return new ActivityPreLoginBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pre_login is invalid. Received: " + tag);
        }
        // Example: R.layout.alarm maps to 3. A view inflated from the sw600dp folder carries the
        // tag layout-sw600dp/alarm_0 and gets AlarmBindingSw600dpImpl; the tag layout/alarm_0
        // gives AlarmBindingImpl.
        case  LAYOUT_ALARM: {
          if ("layout-sw600dp/alarm_0".equals(tag)) {
            return new AlarmBindingSw600dpImpl(component, view);
          }
          if ("layout/alarm_0".equals(tag)) {
            return new AlarmBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for alarm is invalid. Received: " + tag);
        }
        case  LAYOUT_CERTUPLOAD: {
          if ("layout/cert_upload_0".equals(tag)) {
            return new CertUploadBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cert_upload is invalid. Received: " + tag);
        }
        case  LAYOUT_MODEMLOG: {
          if ("layout/modem_log_0".equals(tag)) {
            return new ModemLogBindingImpl(component, view);
          }
          if ("layout-sw600dp/modem_log_0".equals(tag)) {
            return new ModemLogBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for modem_log is invalid. Received: " + tag);
        }
        case  LAYOUT_PROCESSFRAGMENT: {
          if ("layout/process_fragment_0".equals(tag)) {
            return new ProcessFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for process_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_PROGRESSOVERLAY: {
          if ("layout/progress_overlay_0".equals(tag)) {
            return new ProgressOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for progress_overlay is invalid. Received: " + tag);
        }
        case  LAYOUT_SIREN: {
          if ("layout/siren_0".equals(tag)) {
            return new SirenBindingImpl(component, view);
          }
          if ("layout-sw600dp/siren_0".equals(tag)) {
            return new SirenBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for siren is invalid. Received: " + tag);
        }
        case  LAYOUT_TITLE: {
          if ("layout/title_0".equals(tag)) {
            // TitleBindingImpl is built from a View array, so the single root is wrapped in a
            // one-element array.
            return new TitleBindingImpl(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for title is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Multi-root variant: only the title layout is handled, and the tag is read from the first view.
   * A null or empty array returns null before any lookup.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_TITLE: {
          if ("layout/title_0".equals(tag)) {
            return new TitleBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for title is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag yields 0, the same "not found" value that getDataBinder checks for.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id not registered in InnerBrLookup, such as 3.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The base adapters mapper is listed as a dependency so that its layouts and property ids are
    // resolved along with these.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Used only by convertBrIdToString to turn a bindable property id into its name.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewTitle");
      sKeys.put(2, "viewmodel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Twelve tags map onto nine layouts because alarm, modem_log and siren each have a default tag
     * and an sw600dp tag that resolve to the same resource id.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(12);

    static {
      sKeys.put("layout/activity_login_0", com.lorvinex.smartexp.R.layout.activity_login);
      sKeys.put("layout/activity_pre_login_0", com.lorvinex.smartexp.R.layout.activity_pre_login);
      sKeys.put("layout-sw600dp/alarm_0", com.lorvinex.smartexp.R.layout.alarm);
      sKeys.put("layout/alarm_0", com.lorvinex.smartexp.R.layout.alarm);
      sKeys.put("layout/cert_upload_0", com.lorvinex.smartexp.R.layout.cert_upload);
      sKeys.put("layout/modem_log_0", com.lorvinex.smartexp.R.layout.modem_log);
      sKeys.put("layout-sw600dp/modem_log_0", com.lorvinex.smartexp.R.layout.modem_log);
      sKeys.put("layout/process_fragment_0", com.lorvinex.smartexp.R.layout.process_fragment);
      sKeys.put("layout/progress_overlay_0", com.lorvinex.smartexp.R.layout.progress_overlay);
      sKeys.put("layout/siren_0", com.lorvinex.smartexp.R.layout.siren);
      sKeys.put("layout-sw600dp/siren_0", com.lorvinex.smartexp.R.layout.siren);
      sKeys.put("layout/title_0", com.lorvinex.smartexp.R.layout.title);
    }
  }
}
