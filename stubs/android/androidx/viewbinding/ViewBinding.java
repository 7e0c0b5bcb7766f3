/*
 * Replacement for androidx.viewbinding.ViewBinding, which no registry serves: the one interface that
 * the hand-written *Binding classes implement. Compiled with the main code.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
