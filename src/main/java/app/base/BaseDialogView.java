/*
 * Abstract dialog view base; the ViewContext constructor discards its argument and chains to the
 * empty one.
 */
package app.base;

import app.view.BaseView;
import app.view.LifecycleOwner;

import app.context.ViewContext;

public abstract class BaseDialogView extends BaseView implements LifecycleOwner
{
    public BaseDialogView(ViewContext viewContext)
    {
        this();
    }

    public BaseDialogView()
    {
    }
}
