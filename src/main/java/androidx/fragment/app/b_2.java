package androidx.fragment.app;

/** A fragment transaction of a manager under short names: f(fragment) removes it, c() commits, i() commits now. */
public class b_2 {
    public final FragmentTransaction transaction;

    public b_2(FragmentManager manager) {
        this.transaction = manager.beginTransaction();
    }

    public b_2 f(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    public int c() {
        return transaction.commit();
    }

    public void i() {
        transaction.commitNow();
    }
}
