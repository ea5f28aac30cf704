package handler;

/** Told when a list's scrolling hides or shows the action bar. */
public interface ScrollHandler
{
    void onScrollUp();

    void onScrollDown();
}
