/*
 * Gives every view model one static stream of ApiException events, shared across instances.
 */
package app.viewmodels;

import app.error.ApiException;

import androidx.lifecycle.ViewModel;

public abstract class BaseViewModel extends ViewModel {
   public static SingleLiveEvent<ApiException> errors = new SingleLiveEvent<>();
}
