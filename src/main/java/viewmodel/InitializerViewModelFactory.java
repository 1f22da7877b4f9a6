/*
 * Creates ViewModels by finding the initializer registered for the requested class and calling its
 * function with the creation extras; the create without extras passes the Empty instance.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Factory to create [ViewModel]s from [ViewModelInitializer]s.
 *
 * @param initializers Pass any initializer for any ViewModel the application needs
 */
public final class InitializerViewModelFactory implements ViewModelProvider.Factory
{

    private final ViewModelInitializer<?>[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer<?>... initializers)
    {
        this.initializers = initializers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass)
    {
        return create(modelClass, CreationExtras.Empty.INSTANCE);
    }

    /**
     * Scans every initializer and compares classes by identity, so a subclass of a registered
     * class does not match. If several match, the last one wins. A match whose function returns
     * null or a non-ViewModel leaves the result null, and a null result throws
     * IllegalArgumentException naming the class.
     */
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras)
    {
        ViewModel viewModel = null;
        for (ViewModelInitializer<?> initializer : initializers)
        {
            if (initializer.getClazz() == modelClass)
            {
                Object created = initializer.getInitializer().invoke(extras);
                if (created instanceof ViewModel)
                {
                    viewModel = (ViewModel) created;
                }
                else
                {
                    viewModel = null;
                }
            }
        }

        if (viewModel == null)
        {
            throw new IllegalArgumentException(
                    "No initializer set for given class " + modelClass.getName());
        }
        // Unchecked cast; it relies on the matched initializer returning an instance of the
        // requested class.
        return (T) viewModel;
    }
}
