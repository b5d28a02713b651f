/*
 * Maps the app's two data-bound layouts to their generated binding classes for the data binding
 * runtime. A layout resource id is first turned into a local index through layoutIds, then the
 * root view's tag is checked against the expected "layout/<name>_0" string, and only then is the
 * binding built. getLayoutId runs the same tag test in reverse. Binding ids are turned back into
 * property names through brNames, and collectDependencies gives the runtime the library's base
 * adapters mapper so that it is consulted too.
 */
package com.dorteza.animex.android;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.DownloadListBindingImpl;
import app.databinding.DownloadSettingsBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper
{
    /**
     * Maps a layout resource id to local index 1 or 2; SparseIntArray.get returns 0 for any other
     * id, which both getDataBinder methods treat as a layout they do not handle.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(2);

    static
    {
        layoutIds.put(R.layout.dialog_add_download, 1);
        layoutIds.put(R.layout.fragment_download_list, 2);
    }

    // Names of the binding ids that DownloadSettingsBindingImpl uses; 0 stands for all properties.
    private static final SparseArray<String> brNames = new SparseArray<>(7);

    static
    {
        brNames.put(0, "_all");
        brNames.put(3, "savePath");
        brNames.put(7, "name");
        brNames.put(10, "numberOfPieces");
        brNames.put(16, "freeSpace");
        brNames.put(17, "downloadSize");
        brNames.put(20, "viewModel");
    }

    @Override
    public List<DataBinderMapper> collectDependencies()
    {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId)
    {
        // Example: R.layout.dialog_add_download gives 1, so a view tagged
        // "layout/dialog_add_download_0" yields a DownloadSettingsBindingImpl; an unknown layout
        // gives 0 and the method returns null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0)
        {
            // A known layout with a missing or wrong tag throws instead of returning null.
            final Object tag = view.getTag();
            if (tag == null)
            {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId)
            {
                case 1:
                {
                    if ("layout/dialog_add_download_0".equals(tag))
                    {
                        return new DownloadSettingsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_add_download is invalid. Received: " + tag);
                }
                case 2:
                {
                    if ("layout/fragment_download_list_0".equals(tag))
                    {
                        return new DownloadListBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_download_list is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId)
    {
        // Null or empty arrays give null; for known layouts only the first view's tag is checked,
        // and no binding is ever built from an array.
        if (views == null || views.length == 0)
        {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0)
        {
            final Object tag = views[0].getTag();
            if (tag == null)
            {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag)
    {
        // The reverse of the tag checks in getDataBinder; an unknown or null tag gives 0.
        if ("layout/dialog_add_download_0".equals(tag))
        {
            return R.layout.dialog_add_download;
        }
        if ("layout/fragment_download_list_0".equals(tag))
        {
            return R.layout.fragment_download_list;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId)
    {
        // Ids not in brNames give null.
        return brNames.get(localId);
    }
}
