/*
 * Keeps the download settings form in step with a DownloadSettingsViewModel, and copies the edited
 * name back into it. Changes arrive as dirty bits: setViewModel, invalidateAll and change
 * notifications from viewModel.info or viewModel.progress each set bits under the object lock.
 * executeBindings then takes and clears them and updates only the views whose bits were set. Each
 * observed object is registered in a slot, 0 for info and 1 for progress, so onFieldChange can map
 * a notification to its bits.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.dorteza.animex.android.R;

import a0.SeekBarBindingAdapter;
import a0.TextViewBindingAdapter;
import pc.FileSizeTextBinder;
import app.download2.DownloadSettings;
import app.download2.DownloadSettingsViewModel;

public class DownloadSettingsBindingImpl extends DownloadSettingsBinding  {

    /**
     * Ids of views that take no binding expressions, mapped to slots 7 to 12 of the bindings
     * array; slots 0 to 6 hold the root and the views executeBindings writes to.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.layout_name, 7);
        sViewsWithIds.put(R.id.fetch_progress, 8);
        sViewsWithIds.put(R.id.layout_save_path, 9);
        sViewsWithIds.put(R.id.after_fetch_layout, 10);
        sViewsWithIds.put(R.id.partialSupportWarning, 11);
        sViewsWithIds.put(R.id.pieces_number, 12);
    }
    // views
    @NonNull
    private final androidx.core.widget.NestedScrollView mboundView0;
    // listeners
    // writes the edited name back into viewModel.info
    private InverseBindingListener nameandroidTextAttrChanged = new InverseBindingListener() {
        // Reads the current text and skips the write when viewModel or info is null, so typing
        // before a model is set changes nothing.
        @Override
        public void onChange() {
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(nameInput);
            DownloadSettingsViewModel viewModel = mViewModel;
            if (viewModel != null) {
                DownloadSettings viewModelInfo = viewModel.info;
                if (viewModelInfo != null) {
                    viewModelInfo.setName(callbackArg_0);
                }
            }
        }
    };

    public DownloadSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the bindings array size, covering slots 0 through 12.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, null, sViewsWithIds));
    }
    private DownloadSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 is the number of observable slots: 0 for viewModel.info and 1 for viewModel.progress.
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[10]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (com.google.android.material.textfield.TextInputLayout) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[9]
            , (com.google.android.material.textfield.TextInputEditText) bindings[1]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        this.freeSpaceText.setTag(null);
        this.mboundView0 = (androidx.core.widget.NestedScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.nameInput.setTag(null);
        this.piecesSeekBar.setTag(null);
        this.piecesValueText.setTag(null);
        this.savePathInput.setTag(null);
        this.downloadSizeText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x100 is the full-rebind bit. Every update mask in executeBindings includes it,
                // so all views are refreshed, and the name text watcher, which depends on 0x100
                // alone, is attached.
                mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        // localFieldId is the slot passed to updateRegistration: 0 for info, 1 for progress.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelInfo((DownloadSettings) variable, fieldId);
            case 1 :
                return onChangeViewModelProgress((ObservableInt) variable, fieldId);
        }
        return false;
    }
    /**
     * Maps a notification from info to one dirty bit. fieldId 0 marks the whole object (0x1). The
     * other ids each mark one view group, judged by which update mask holds the bit: 7 sets 0x8
     * (name, mask 0x10d), 3 sets 0x10 (savePath), 16 sets 0x20 (freeSpace), 17 sets 0x40
     * (downloadSize) and 10 sets 0x80 (numberOfPieces). Unknown ids return false and request no
     * rebind.
     */
    private boolean onChangeViewModelInfo(DownloadSettings ViewModelInfo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x2, which only the progress mask 0x106 contains, so a progress change touches nothing
     * but the seek bar's max.
     */
    private boolean onChangeViewModelProgress(ObservableInt ViewModelProgress, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // 20 is the viewModel variable's id, the one setViewModel reports as changed.
        if (variableId != 20) {
            return false;
        }
        setViewModel((DownloadSettingsViewModel) variable);
        return true;
    }

    /**
     * Sets 0x4, which every update mask includes, because a new model can change every value;
     * requestRebind then schedules executeBindings.
     */
    @Override
    public void setViewModel(@Nullable DownloadSettingsViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags under the lock, so a change arriving during this pass sets
        // fresh bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelInfoSavePath = null;
        java.lang.String viewModelInfoName = null;
        int viewModelProgressMaxPieces = 0;
        int viewModelInfoNumberOfPieces = 0;
        java.lang.String stringOfViewModelInfoNumberOfPieces = null;
        long viewModelInfoDownloadSize = 0;
        DownloadSettings viewModelInfo = null;
        ObservableInt viewModelProgress = null;
        int viewModelInfoNumberOfPiecesInt1 = 0;
        long viewModelInfoFreeSpace = 0;
        DownloadSettingsViewModel viewModel = mViewModel;

        // 0x1ff is every bit and 0x1fd every bit but progress's 0x2, so info is read and
        // re-registered on any change except one coming only from progress.
        if ((dirtyFlags & 0x1ffL) != 0) {

                if ((dirtyFlags & 0x1fdL) != 0) {

                    // read viewModel.info
                    viewModelInfo = viewModel != null ? viewModel.info : null;
                    // Re-registering slot 0 moves the change listener to the current info object,
                    // or drops it when info is null.
                    updateRegistration(0, viewModelInfo);

                    if((dirtyFlags & 0x125L) != 0) {
                        if(viewModelInfo != null) {
                            // read viewModel.info.freeSpace
                            viewModelInfoFreeSpace = viewModelInfo.getFreeSpace();
                        }
                    }
                    if((dirtyFlags & 0x115L) != 0) {
                        if(viewModelInfo != null) {
                            // read viewModel.info.savePath
                            viewModelInfoSavePath = viewModelInfo.getSavePath();
                        }
                    }
                    if((dirtyFlags & 0x10dL) != 0) {
                        if(viewModelInfo != null) {
                            // read viewModel.info.name
                            viewModelInfoName = viewModelInfo.getName();
                        }
                    }
                    // Seek bar progress is numberOfPieces - 1; for example, 4 pieces put it at 3
                    // and the text at "4". With info null, the count stays 0, giving progress -1
                    // and text "0".
                    if ((dirtyFlags & 0x185L) != 0) {
                        if (viewModelInfo != null) {
                            // read viewModel.info.numberOfPieces
                            viewModelInfoNumberOfPieces = viewModelInfo.getNumberOfPieces();
                        }

                        // read viewModel.info.numberOfPieces - 1
                        viewModelInfoNumberOfPiecesInt1 = (viewModelInfoNumberOfPieces) - (1);
                        // read String.valueOf(viewModel.info.numberOfPieces)
                        stringOfViewModelInfoNumberOfPieces = java.lang.String.valueOf(viewModelInfoNumberOfPieces);
                    }
                    if((dirtyFlags & 0x145L) != 0) {
                        if(viewModelInfo != null) {
                            // read viewModel.info.downloadSize
                            viewModelInfoDownloadSize = viewModelInfo.getDownloadSize();
                        }
                    }
                }
                if ((dirtyFlags & 0x106L) != 0) {

                    // read viewModel.progress
                    viewModelProgress = viewModel != null ? viewModel.progress : null;
                    updateRegistration(1, viewModelProgress);

                    if (viewModelProgress != null) {
                        // read viewModel.progress.get()
                        viewModelProgressMaxPieces = viewModelProgress.get();
                    }
                    // The max is the progress value minus one, so a value of 8 allows positions 0
                    // to 7; with no progress object the max becomes -1.
                    viewModelProgressMaxPieces--;
                }
        }
        if ((dirtyFlags & 0x125L) != 0) {

            FileSizeTextBinder.setFileSizeText(this.freeSpaceText, viewModelInfoFreeSpace, this.freeSpaceText.getResources().getString(R.string.storage_free_space));
        }
        if ((dirtyFlags & 0x10dL) != 0) {

            TextViewBindingAdapter.setText(this.nameInput, viewModelInfoName);
        }
        // Attached only on a full rebind (0x100), since the listener object never changes between
        // passes.
        if ((dirtyFlags & 0x100L) != 0) {

            TextViewBindingAdapter.setTextWatcher(this.nameInput, null, null, null, nameandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x106L) != 0) {

            this.piecesSeekBar.setMax(viewModelProgressMaxPieces);
        }
        if ((dirtyFlags & 0x185L) != 0) {

            SeekBarBindingAdapter.setProgress(this.piecesSeekBar, viewModelInfoNumberOfPiecesInt1);
            TextViewBindingAdapter.setText(this.piecesValueText, stringOfViewModelInfoNumberOfPieces);
        }
        if ((dirtyFlags & 0x115L) != 0) {

            TextViewBindingAdapter.setText(this.savePathInput, viewModelInfoSavePath);
        }
        if ((dirtyFlags & 0x145L) != 0) {

            FileSizeTextBinder.setFileSizeText(this.downloadSizeText, viewModelInfoDownloadSize, this.downloadSizeText.getResources().getString(R.string.download_size));
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
