package broadcast;

/**
 * A listener for the state of type {@code StateT}.
 */
public interface StateListener<StateT> {
  /**
   * Called with each new state value.
   */
  void onStateChanged(StateT state);
}
