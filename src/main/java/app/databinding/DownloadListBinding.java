/*
 * Data-binding base for the download list layout, exposing its EmptyRecyclerView;
 * DownloadListBindingImpl finds the view and passes it in through the constructor.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.dorteza.animex.android.downloader.ui.customview.EmptyRecyclerView;

public abstract class DownloadListBinding extends ViewDataBinding {
  @NonNull
  public final EmptyRecyclerView downloadList;

  protected DownloadListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EmptyRecyclerView downloadList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.downloadList = downloadList;
  }
}
