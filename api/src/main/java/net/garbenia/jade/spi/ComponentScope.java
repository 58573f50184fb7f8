package net.garbenia.jade.spi;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.garbenia.jade.Effect;
import net.garbenia.jade.InvalidateController;
import net.garbenia.jade.ListenableReadable;
import net.garbenia.jade.Navigator;
import net.garbenia.jade.Readable;
import net.garbenia.jade.State;
import net.garbenia.type.ReifiedTypeLike;

import org.jspecify.annotations.Nullable;

/**
 * The hooks of the component that is rendering. The runtime sets VALUE while a component renders.
 * Hooks are matched by call order, so a component calls the same hooks in the same order every
 * render.
 */
public interface ComponentScope {
    ThreadLocal<ComponentScope> VALUE = new ThreadLocal<>();

    <T extends @Nullable Object> State<T> useStateLazy(Supplier<T> initializer, ReifiedTypeLike<T> type);

    <T extends @Nullable Object> State<T> useState(T initial, ReifiedTypeLike<T> type);

    <T extends @Nullable Object> T useMemo(Supplier<T> supplier, @Nullable Object... deps);

    <T extends @Nullable Object> T useStable(T value, @Nullable Object... deps);

    /**
     * Publishes a class-path resource beside the component's class and returns its URL.
     */
    String useResource(String resourceName, String contentType);

    void useEffect(Effect effect, Object... deps);

    <T extends @Nullable Object> T useRead(Readable<T> readable, ReifiedTypeLike<T> type, @Nullable InvalidateController controller);

    <T extends @Nullable Object> T useReadListen(ListenableReadable<T> readable, ReifiedTypeLike<T> type, @Nullable InvalidateController controller);

    <T extends @Nullable Object> T useRead(Readable<T> readable, ReifiedTypeLike<T> type, @Nullable InvalidateController controller, boolean listen);

    Executor useScheduler();

    String useRoute();

    <T extends @Nullable Object> void useImpure(T value, ReifiedTypeLike<T> type);

    String useId();

    Navigator useNavigator();
}
