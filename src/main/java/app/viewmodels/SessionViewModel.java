/*
 * Lifecycle-scoped view model with no state or behavior of its own.
 */
package app.viewmodels;

import androidx.lifecycle.ViewModel;

public final class SessionViewModel extends ViewModel {
}
