package x9;

/**
 * Stand-in for the pull-to-refresh library's layout interface, under its shipped short name:
 * a() ends a refresh, c() ends a load-more.
 */
public interface f_2 {
    void a();

    void c();
}
