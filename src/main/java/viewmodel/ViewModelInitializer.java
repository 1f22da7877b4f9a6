/*
 * Pairs a ViewModel class with the function that builds it from CreationExtras, so
 * InitializerViewModelFactory can look it up by class.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.functions.Function1;

/**
 * Factory based initializer to prepare a [ViewModel] instance
 */
public final class ViewModelInitializer<T extends ViewModel>
{
    private final Class<T> clazz;

    private final Function1<CreationExtras, T> initializer;

    public ViewModelInitializer(Class<T> clazz, Function1<? super CreationExtras, ? extends T> initializer)
    {
        this.clazz = clazz;
        // The unchecked cast narrows the wildcard signature to the exact types stored; the
        // function still accepts any CreationExtras and returns a T.
        this.initializer = (Function1<CreationExtras, T>) initializer;
    }

    /**
     * The class type for the ViewModel to create
     */
    public Class<T> getClazz()
    {
        return clazz;
    }

    /**
     * The function returning a ViewModel instance on invocation
     */
    public Function1<CreationExtras, T> getInitializer()
    {
        return initializer;
    }

}
