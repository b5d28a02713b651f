/*
 * Data-binding base for the download settings layout: final fields for the views found by the
 * generated subclass, and the view model those views read from. setViewModel is left abstract so
 * the subclass can record that the model changed and schedule a rebind.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.download2.DownloadSettingsViewModel;

public abstract class DownloadSettingsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout afterFetchLayout;

  @NonNull
  public final ContentLoadingProgressBar fetchProgress;

  @NonNull
  public final TextView freeSpaceText;

  @NonNull
  public final TextInputLayout layoutName;

  @NonNull
  public final TextInputLayout layoutSavePath;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextView partialSupportWarningText;

  @NonNull
  public final TextView piecesNumberText;

  /**
   * Its progress and max are both set from the model minus one, so position 0 stands for one
   * piece.
   */
  @NonNull
  public final AppCompatSeekBar piecesSeekBar;

  @NonNull
  public final TextView piecesValueText;

  @NonNull
  public final TextInputEditText savePathInput;

  @NonNull
  public final TextView downloadSizeText;

  /**
   * Not final: it is replaced through setViewModel and read by the subclass when bindings run. It
   * may be null, in which case the subclass binds zeros and null text.
   */
  protected DownloadSettingsViewModel mViewModel;

  /**
   * _localFieldCount is how many observable objects the subclass watches;
   * DownloadSettingsBindingImpl passes 2, for viewModel.info and viewModel.progress.
   */
  protected DownloadSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout afterFetchLayout, ContentLoadingProgressBar fetchProgress,
      TextView freeSpaceText, TextInputLayout layoutName, TextInputLayout layoutSavePath,
      TextInputEditText nameInput, TextView partialSupportWarningText, TextView piecesNumberText,
      AppCompatSeekBar piecesSeekBar, TextView piecesValueText, TextInputEditText savePathInput,
      TextView downloadSizeText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.afterFetchLayout = afterFetchLayout;
    this.fetchProgress = fetchProgress;
    this.freeSpaceText = freeSpaceText;
    this.layoutName = layoutName;
    this.layoutSavePath = layoutSavePath;
    this.nameInput = nameInput;
    this.partialSupportWarningText = partialSupportWarningText;
    this.piecesNumberText = piecesNumberText;
    this.piecesSeekBar = piecesSeekBar;
    this.piecesValueText = piecesValueText;
    this.savePathInput = savePathInput;
    this.downloadSizeText = downloadSizeText;
  }

  public abstract void setViewModel(@Nullable DownloadSettingsViewModel viewModel);
}
