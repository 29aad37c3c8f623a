package com.melnolia.powerbooster.Listener;

import com.melnolia.powerbooster.Adapter.BackgroudAppModel;

import java.util.ArrayList;

/**
 * Callbacks of CleanUpTask, both delivered on the main thread.
 */
public interface CleanUpListener {
    void cleaningComplete(ArrayList<BackgroudAppModel> backgroudAppList);

    /**
     * Called once per closed app with its label, before cleaningComplete.
     */
    void progessUpdate(String progess);
}
