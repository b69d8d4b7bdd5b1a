package app.viewmodels;

import n.o.x;

/**
 * Declares no fields or methods of its own.
 */
public final class SessionViewModel extends x {
}
