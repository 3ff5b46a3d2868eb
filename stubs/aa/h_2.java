package aa;

import x9.f_2;

/**
 * Stand-in for the pull-to-refresh library's refresh and load-more listener, under its shipped
 * short name: a() on refresh, b() on load more.
 */
public interface h_2 {
    void a(f_2 refreshLayout);

    void b(f_2 refreshLayout);
}
