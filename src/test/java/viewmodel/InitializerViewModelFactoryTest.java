/*
 * Checks that InitializerViewModelFactory builds a ViewModel through the initializer registered
 * for its class, passes on the extras given to create, refuses a class with no initializer, and
 * works behind a ViewModelProvider with its store.
 */
package viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class InitializerViewModelFactoryTest {

    /**
     * The test and the initializer share this key; typing it to String makes get return a String.
     */
    private static final CreationExtras.Key<String> OWNER = new CreationExtras.Key<String>() {
    };

    public static class OwnedViewModel extends ViewModel {
        final String owner;

        OwnedViewModel(String owner) {
            this.owner = owner;
        }
    }

    public static class OtherViewModel extends ViewModel {
    }

    @Test
    public void createsFromMatchingInitializerWithExtras() {
        InitializerViewModelFactory factory = new InitializerViewModelFactory(
                new ViewModelInitializer<OwnedViewModel>(OwnedViewModel.class,
                        new Function1<CreationExtras, OwnedViewModel>() {
                            @Override
                            public OwnedViewModel invoke(CreationExtras extras) {
                                return new OwnedViewModel(extras.get(OWNER));
                            }
                        }));
        MutableCreationExtras extras = new MutableCreationExtras();
        extras.set(OWNER, "portal");

        // A MutableCreationExtras built from extras still holds OWNER, and the initializer reads
        // "portal" from it.
        assertEquals("portal", factory.create(OwnedViewModel.class, new MutableCreationExtras(extras)).owner);
        try {
            // OtherViewModel has no initializer, so the factory throws IllegalArgumentException
            // with a message ending in that class name.
            factory.create(OtherViewModel.class, extras);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().endsWith(OtherViewModel.class.getName()));
        }

        // a provider's get reaches the initializer, with empty extras, and keeps its ViewModel
        ViewModelProvider provider = new ViewModelProvider(new ViewModelStore(), factory);
        OwnedViewModel provided = provider.get(OwnedViewModel.class);
        // Because the extras the provider passes lack OWNER, get on them returns null and no error
        // is raised.
        assertNull(provided.owner);
        assertSame(provided, provider.get(OwnedViewModel.class));
    }
}
