/*
 * Resolves, at install time, the getter methods of the host app's media, user and rendition model
 * classes that stand for known JSON property keys, and exposes them as a reader keyed by property
 * name. install searches with DexKit for zero-argument getters that reference each key as a string
 * or by its String.hashCode. It keeps a binding only when exactly one candidate is found without
 * errors, caches it, and then publishes the adapter in a static volatile field. capture and the
 * find methods read that published adapter, so they throw or return null until install succeeds.
 * The find helpers locate a single media object by walking reflective fields of view models, menu
 * sheets or story call arguments, and give up whenever more than one distinct match appears.
 */
package ps.reso.instaeclipse.mods.media;

import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.log.ModuleLog;

final class SelectedMediaAdapter implements SelectedMediaSnapshot.Access {
    private static final String MEDIA = "com.instagram.feed.media.Media";
    /**
     * Set only after every resolution step has finished; readers copy it into a local once, so a
     * single call works against one consistent adapter even if install runs again.
     */
    private static volatile SelectedMediaAdapter installed;

    private final Class<?> mediaClass;
    /**
     * Maps a property name to every getter that may supply it; one name can hold methods from
     * several classes and their interfaces, and read picks the one whose declaring class the
     * object is an instance of.
     */
    private final Map<String, List<Method>> bindings = new HashMap<>();
    private Method reelItemMedia;
    private Class<?> reelItemClass;

    private SelectedMediaAdapter(Class<?> mediaClass) {
        this.mediaClass = mediaClass;
    }

    static synchronized void install(DexKitBridge bridge, ClassLoader loader) {
        // Reinstalling is skipped only when the current adapter was built from this same class
        // loader; any other loader rebuilds all bindings.
        if (installed != null && installed.mediaClass.getClassLoader() == loader) return;
        try {
            SelectedMediaAdapter adapter = new SelectedMediaAdapter(loader.loadClass(MEDIA));
            // Each resolve is independent and leaves its key unbound on failure, so a partly bound
            // adapter is still installed; only a missing Media class or an unexpected throw
            // reaches the catch.
            for (String name : new String[]{"video_dash_manifest", "video_versions", "image_versions2",
                    "carousel_media", "user", "has_audio", "media_type", "original_media_type",
                    "is_story_image_with_music"}) adapter.resolve(bridge, loader, MEDIA, name);
            adapter.resolve(bridge, loader, "com.instagram.user.model.User", "username");
            // Rendition keys are tried on both rendition classes, so each key may end up bound on
            // one, both or neither.
            for (String name : new String[]{"url", "width", "height", "frame_rate", "codecs", "bitrate"}) {
                adapter.resolve(bridge, loader, "com.instagram.api.schemas.ImmutablePandoVideoVersion", name);
                adapter.resolve(bridge, loader, "com.instagram.model.mediasize.VideoVersion", name);
            }
            adapter.resolve(
                    bridge, loader, "com.instagram.model.mediasize.ImmutablePandoImageInfo", "candidates"
            );
            // These bindings use a known public method name instead of a DexKit search.
            adapter.named(loader, MEDIA, "id", "getId");
            adapter.resolveStoryItem(bridge, loader);
            for (String name : new String[]{
                    "com.instagram.common.typedurl.ImageUrl",
                    "com.instagram.model.mediasize.VideoVersionIntf"}) {
                adapter.named(loader, name, "url", "getUrl");
                adapter.named(loader, name, "width", "getWidth");
                adapter.named(loader, name, "height", "getHeight");
            }
            installed = adapter;
            ModuleLog.line("(IE|MediaAdapter) resolved properties="
                    + adapter.bindings.size() + " manifest="
                    + adapter.bindings.containsKey("video_dash_manifest") + " direct="
                    + adapter.bindings.containsKey("video_versions") + " story="
                    + (adapter.reelItemMedia != null));
        } catch (Throwable t) {
            // A failed install also clears any earlier adapter, so later captures throw and the
            // finders return null.
            installed = null;
            ModuleLog.line("(IE|MediaAdapter) installation unavailable");
        }
    }

    static SelectedMediaSnapshot capture(Object selected) throws Exception {
        return capture(null, selected, "post");
    }

    static SelectedMediaSnapshot capture(Context context, Object selected,
                                         String originalMediaSurface) throws Exception {
        SelectedMediaAdapter adapter = installed;
        if (adapter == null) {
            throw new IllegalStateException("Media adapter unavailable for this Instagram build");
        }
        if (!adapter.mediaClass.isInstance(selected)) {
            throw new IllegalStateException("Selected media is unresolved");
        }
        // Only the exact surface "story" routes originals through StoryDownloadHook; every other
        // value, including the default "post", uses FeedVideoDownloadHook.
        boolean story = "story".equals(originalMediaSurface);
        var access = new SelectedMediaSnapshot.Access() {
            @Override
            public SelectedMediaSnapshot.Value read(Object media, String name) throws Exception {
                return adapter.read(media, name);
            }

            @Override
            public String originalVideo(Object media) {
                // Without a Context, or for an object that is not a Media, no original URL is
                // looked up, so snapshots captured through the one-argument overload carry no
                // originals.
                return context == null || !adapter.mediaClass.isInstance(media) ? null
                        : story ? StoryDownloadHook.originalVideoFromSelected(media)
                        : FeedVideoDownloadHook.bestVideoUrlFromMedia(media);
            }

            @Override
            public OriginalMediaSelection.Plan originalPlan(Object media, String label) {
                return FeedVideoDownloadHook.originalPlan(media, label);
            }

            @Override
            public OriginalMediaSelection.Audio audio(
                    Object media, Object rendition) {
                // audioSource returns a positional array whose five slots are cast as String,
                // Boolean, two Numbers widened to long, and Boolean, so its order must match this
                // constructor call.
                Object[] values = FeedVideoDownloadHook.audioSource(media, rendition);
                return values == null ? null : new OriginalMediaSelection.Audio(
                        (String) values[0], ((Boolean) values[1]), ((Number) values[2]).longValue(),
                        ((Number) values[3]).longValue(), ((Boolean) values[4]));
            }

            @Override
            public String originalImage(Object media, boolean preferFullQuality) {
                return context == null || !adapter.mediaClass.isInstance(media) ? null
                        : story ? StoryDownloadHook.originalImageFromSelected(context, media)
                        : FeedVideoDownloadHook.originalImageFromSelected(
                        context, media, preferFullQuality);
            }
        };
        // RAW is forced to TRUE on this thread for the whole capture and then restored to its
        // exact prior state, removed when it was unset, so the thread is not left in raw mode
        // afterwards.
        Boolean previous = ForceReelQualityHook.RAW.get();
        ForceReelQualityHook.RAW.set(Boolean.TRUE);
        SelectedMediaSnapshot snapshot;
        try {
            snapshot = SelectedMediaSnapshot.capture(selected, access);
        } finally {
            if (previous == null) ForceReelQualityHook.RAW.remove();
            else ForceReelQualityHook.RAW.set(previous);
        }
        ModuleLog.line("(IE|MediaAdapter) snapshot video=" + snapshot.video
                + " manifest=" + (snapshot.manifest != null) + " direct=" + snapshot.renditions.size()
                + " carousel=" + snapshot.children.size());
        return snapshot;
    }

    static Object findSelectedMedia(Object viewModel) {
        var adapter = installed;
        // A depth of 4 limits the search to objects at most four field references away from the
        // view model.
        return adapter == null ? null : uniqueObject(viewModel, adapter.mediaClass, 4);
    }

    static Object findSelectedMediaAcross(Object... roots) {
        var adapter = installed;
        return adapter == null ? null : uniqueAcross(roots, adapter.mediaClass, 4);
    }

    static Object findPostMenuMedia(Object sheet, Class<?> containerType) {
        var adapter = installed;
        return adapter == null ? null : ownedMenuMedia(sheet, containerType, adapter.mediaClass);
    }

    static Object ownedMenuMedia(Object sheet, Class<?> containerType, Class<?> mediaType) {
        // Two hops: the sheet must hold exactly one distinct non-null container, and that
        // container exactly one distinct Media; ambiguity at either hop gives null.
        var container = uniqueDirectTypedField(sheet, containerType);
        return container == null ? null : uniqueDirectTypedField(container, mediaType);
    }

    static Object findReelMenuMedia(Object sheet, Class<?> containerType) {
        var adapter = installed;
        return adapter == null ? null : ownedDirectMedia(sheet, containerType, adapter.mediaClass);
    }

    static Object ownedDirectMedia(Object sheet, Class<?> containerType, Class<?> mediaType) {
        // Here the sheet itself must be the container, and the Media is read directly from its own
        // fields.
        if (sheet == null || containerType == null || !containerType.isInstance(sheet)) return null;
        return uniqueDirectTypedField(sheet, mediaType);
    }

    // Returns the single non-null value held by instance fields of exactly the given type, or null if ambiguous.
    private static Object uniqueDirectTypedField(Object owner, Class<?> fieldType) {
        if (owner == null || fieldType == null) return null;
        try {
            Object match = null;
            // Superclasses are walked so inherited fields count; the type test is by identity, so
            // fields declared as a subtype or supertype of fieldType are ignored.
            for (var c = owner.getClass(); c != null && c != Object.class;
                 c = c.getSuperclass()) {
                for (var field : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(field.getModifiers())
                            || field.getType() != fieldType) continue;
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value == null) continue;
                    // The same object in two fields is still one match; two different objects make
                    // the result null.
                    if (match != null && match != value) return null;
                    match = value;
                }
            }
            return match;
        } catch (Throwable ignored) {
            return null;
        }
    }

    static Object findStoryMedia(
            Method method, Object owner, Object[] args) throws Exception {
        var adapter = installed;
        if (adapter == null || adapter.reelItemMedia == null) return null;
        // The story item comes from the hooked call's receiver and arguments, and its Media is
        // read through the resolved ReelItem getter.
        Object item = ownedStoryItem(method, owner, args, adapter.reelItemClass);
        return item == null ? null : adapter.reelItemMedia.invoke(item);
    }

    static Object ownedStoryItem(
            Method method, Object owner, Object[] args, Class<?> reelItemClass) {
        if (method == null || args == null || reelItemClass == null) return null;
        var declaringClass = method.getDeclaringClass();
        var parameters = method.getParameterTypes();
        if (parameters.length != args.length) return null;
        // Identity sets, so two equal but distinct objects still count as two candidates.
        var instances = Collections.newSetFromMap(new IdentityHashMap<>());
        var items = Collections.newSetFromMap(new IdentityHashMap<>());
        // For an instance method the receiver counts as an owner; for a static method only
        // arguments typed as the declaring class do.
        if (!Modifier.isStatic(method.getModifiers())) {
            if (!declaringClass.isInstance(owner)) return null;
            instances.add(owner);
        }
        for (int index = 0; index < args.length; index++) {
            var parameter = parameters[index];
            // Arguments are matched only by their exact declared parameter type, so a ReelItem
            // passed through a supertype parameter is ignored.
            if (parameter == declaringClass && args[index] != null) {
                if (!declaringClass.isInstance(args[index])) return null;
                instances.add(args[index]);
            } else if (parameter == reelItemClass && args[index] != null) {
                if (!reelItemClass.isInstance(args[index])) return null;
                items.add(args[index]);
            }
        }
        // More than one distinct owner, or more than one distinct ReelItem argument, is ambiguous
        // and yields null.
        if (instances.size() > 1 || items.size() > 1) return null;
        try {
            // ReelItem fields of the owner join the same identity set: if the receiver holds item
            // A and the arguments also pass A, there is one item and A is returned, while a field
            // holding a different B makes two and the result null.
            for (var instance : instances) {
                // The field walk starts at declaringClass, not the owner's runtime class, so
                // fields declared only in a subclass of the owner are not searched.
                for (var c = declaringClass; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (var field : SafeReflect.fields(c)) {
                        if (Modifier.isStatic(field.getModifiers())
                                || field.getType() != reelItemClass) continue;
                        field.setAccessible(true);
                        Object item = field.get(instance);
                        if (item != null) items.add(item);
                    }
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return items.size() == 1 ? items.iterator().next() : null;
    }

    private void resolveStoryItem(DexKitBridge bridge, ClassLoader loader) {
        try {
            Method cached = DexKitCache.isCacheValid()
                    ? DexKitCache.loadMethod("MediaAdapter_ReelItemMedia", loader) : null;
            if (cached != null) {
                reelItemClass = loader.loadClass("com.instagram.model.reels.ReelItem");
                reelItemMedia = cached;
                return;
            }
            Set<Method> candidates = new LinkedHashSet<>();
            // Looks for a getter on ReelItem taking no parameters, returning Media and using that
            // literal string.
            for (var data : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .declaredClass("com.instagram.model.reels.ReelItem")
                            .paramCount(0).returnType(MEDIA)
                            .usingEqStrings(List.of("Required value was null."))))) {
                Method method = data.getMethodInstance(loader);
                if (!Modifier.isStatic(method.getModifiers())) candidates.add(method);
            }
            // Zero or several instance candidates leave story lookup unbound, which findStoryMedia
            // reports as null.
            if (candidates.size() == 1) {
                reelItemClass = loader.loadClass("com.instagram.model.reels.ReelItem");
                reelItemMedia = candidates.iterator().next();
                reelItemMedia.setAccessible(true);
                DexKitCache.saveMethod("MediaAdapter_ReelItemMedia", reelItemMedia);
            }
        } catch (Throwable ignored) {
        }
    }

    static Object uniqueObject(Object root, Class<?> target, int depth) {
        return uniqueAcross(new Object[]{root}, target, depth);
    }

    // Breadth-first walk over instance fields, bounded by depth and visited count; null unless exactly one match.
    static Object uniqueAcross(Object[] roots, Class<?> target, int depth) {
        var visited = Collections.newSetFromMap(new IdentityHashMap<>());
        var matches = Collections.newSetFromMap(new IdentityHashMap<>());
        var pending = new ArrayDeque<Node>();
        // Each non-null root starts with the full depth budget.
        for (var root : roots) if (root != null) pending.add(new Node(root, depth));
        while (!pending.isEmpty()) {
            var node = pending.removeFirst();
            var value = node.value;
            // Objects already seen are skipped, which also keeps reference cycles from looping.
            if (!visited.add(value)) continue;
            // Reaching 128 distinct visited objects aborts with null even if one match was already
            // found, so a large object graph never yields a result.
            if (visited.size() >= 128) return null;
            // Matches are not expanded further, so a Media nested inside another Media is not
            // counted again.
            if (target.isInstance(value)) {
                matches.add(value);
                if (matches.size() > 1) return null;
                continue;
            }
            // Depth drops by one per hop: a root at 4 queues its fields at 3, and nodes at 0 are
            // only tested for a match, never expanded.
            if (node.depth == 0) continue;
            String name = value.getClass().getName();
            // Objects of java., android. and androidx. classes are not expanded, so a Media held
            // only inside, for example, a java.util list is not reached.
            if (name.startsWith("java.") || name.startsWith("android.")
                    || name.startsWith("androidx.")) continue;
            for (var c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (var field : SafeReflect.fields(c)) {
                    // Primitive fields are skipped while boxed and other reference fields are
                    // queued; an unreadable field is skipped on its own without ending the walk.
                    if (Modifier.isStatic(field.getModifiers())
                            || field.getType().isPrimitive()) continue;
                    try {
                        field.setAccessible(true);
                        Object child = field.get(value);
                        if (child != null) pending.addLast(new Node(child, node.depth - 1));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return matches.size() == 1 ? matches.iterator().next() : null;
    }

    private void named(ClassLoader loader, String className, String name, String methodName) {
        try {
            // getMethod sees only public methods, including inherited ones; a missing or
            // non-public method leaves the key as it was.
            var method = loader.loadClass(className).getMethod(methodName);
            if (method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())) {
                add(name, method);
            }
        } catch (Throwable ignored) {
        }
    }

    private void resolve(DexKitBridge bridge, ClassLoader loader, String className, String name) {
        // A binding found on an earlier launch of this host build skips both searches.
        String key = "MediaAdapter_" + className + "#" + name;
        Method cached = DexKitCache.isCacheValid() ? DexKitCache.loadMethod(key, loader) : null;
        if (cached != null) {
            bind(name, cached);
            return;
        }
        var resolution = new Resolution();
        // Both search modes add to one set, so a getter found by its string and by its hash still
        // counts once.
        collectCandidates(bridge, loader, className, name, false, resolution);
        collectCandidates(bridge, loader, className, name, true, resolution);
        // Any query or lookup error, or zero or several distinct getters, leaves the property
        // unbound and caches nothing.
        if (resolution.errors != 0 || resolution.matches.size() != 1) return;
        var method = resolution.matches.iterator().next();
        bind(name, method);
        DexKitCache.saveMethod(key, method);
    }

    private void bind(String name, Method method) {
        try {
            add(name, method);
            // Also binds the same-named public method of each interface the declaring class
            // directly implements, so reads work on other implementations of those interfaces.
            for (var itf : method.getDeclaringClass().getInterfaces()) {
                try {
                    add(name, itf.getMethod(method.getName()));
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** One bound property of a host object, or null when unbound, absent or unreadable. */
    static Object property(Object media, String name) {
        var adapter = installed;
        try {
            // Exceptions from read, including ambiguity and failed invocation, become null here.
            return adapter == null ? null : adapter.read(media, name).value;
        } catch (Exception e) {
            return null;
        }
    }

    // Finds getters that reference the property key either as a string or by its hash code.
    private void collectCandidates(DexKitBridge bridge, ClassLoader loader, String className,
                                   String name, boolean byNumber, Resolution resolution) {
        try {
            var matcher = MethodMatcher.create().declaredClass(className).paramCount(0);
            // The numeric mode matches methods that use the int constant name.hashCode(); the
            // other mode matches the exact string.
            if (byNumber) matcher.usingNumbers(name.hashCode());
            else matcher.usingEqStrings(List.of(name));
            for (var data : DexKitQueryCache.findMethod(
                    bridge, FindMethod.create().matcher(matcher))) {
                try {
                    Method method = getterCandidate(
                            name, data.getName(), data.getReturnTypeName(), data.getParamCount(),
                            data.getModifiers(), () -> data.getMethodInstance(loader));
                    if (method != null) resolution.matches.add(method);
                } catch (Throwable ignored) {
                    // A failure on one candidate does not stop the loop, but any recorded error
                    // makes resolve reject the whole property.
                    resolution.errors++;
                }
            }
        } catch (Throwable ignored) {
            resolution.errors++;
        }
    }

    private static boolean acceptable(String name, Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() == void.class) {
            return false;
        }
        var type = method.getReturnType();
        // Keys bound to lists must return a List, text keys exactly String, size and type keys a
        // Number or numeric primitive, flags a boolean; any other key, such as user, accepts any
        // reference type.
        return switch (name) {
            case "video_versions", "candidates", "carousel_media" -> List.class.isAssignableFrom(type);
            case "url", "username", "codecs", "video_dash_manifest" ->
                    type == String.class;
            case "height", "width", "bitrate", "frame_rate", "media_type",
                    "original_media_type" -> Number.class.isAssignableFrom(type)
                    || type == int.class || type == long.class
                    || type == float.class || type == double.class;
            case "has_audio", "is_story_image_with_music" ->
                    type == Boolean.class || type == boolean.class;
            default -> !type.isPrimitive();
        };
    }

    static Method getterCandidate(String name, String methodName, String returnType,
                                  int parameterCount, int modifiers, MethodLookup candidate)
            throws Throwable {
        // Constructors and static initializers, whose names start with "<", plus void,
        // parameterized and static methods are rejected from DexKit metadata before any Method is
        // loaded.
        if (methodName == null || methodName.startsWith("<") || "void".equals(returnType)
                || parameterCount != 0 || Modifier.isStatic(modifiers)) return null;
        var method = candidate.get();
        return acceptable(name, method) ? method : null;
    }

    /**
     * Defers loading the reflective Method until the metadata checks have passed.
     */
    @FunctionalInterface
    interface MethodLookup {
        Method get() throws Throwable;
    }

    private static final class Resolution {
        /**
         * Ordered and duplicate-free, so the same getter found by both searches is one match;
         * errors counts failed queries and lookups.
         */
        final Set<Method> matches = new LinkedHashSet<>();
        int errors;
    }

    /**
     * Pairs a visited object with its remaining depth budget.
     */
    private static final class Node {
        final Object value;
        final int depth;

        Node(Object value, int depth) {
            this.value = value;
            this.depth = depth;
        }
    }

    private void add(String name, Method method) {
        method.setAccessible(true);
        // The list keeps insertion order and ignores repeats, so rebinding the same method does
        // not grow it.
        var methods = bindings.computeIfAbsent(name, ignored -> new ArrayList<>());
        if (!methods.contains(method)) methods.add(method);
    }

    @Override
    public SelectedMediaSnapshot.Value read(Object media, String name)
            throws Exception {
        if (media == null) return SelectedMediaSnapshot.Value.missing();
        var methods = bindings.get(name);
        if (methods == null) return SelectedMediaSnapshot.Value.missing();
        Method overload = null;
        for (var method : methods) {
            // Only getters whose declaring class the object is an instance of can apply.
            if (!method.getDeclaringClass().isInstance(media)) continue;
            // Several applicable methods of the same name, such as a class getter and its
            // interface counterpart, are accepted with the last winning; different names mean two
            // distinct getters apply, so the read fails.
            if (overload != null && !overload.getName().equals(method.getName())) {
                throw new IllegalStateException("Ambiguous media property: " + name);
            }
            overload = method;
        }
        if (overload == null) return SelectedMediaSnapshot.Value.missing();
        try {
            // A bound getter's result, even null, goes through Value.of, while unbound or
            // non-applicable properties go through Value.missing.
            return SelectedMediaSnapshot.Value.of(overload.invoke(media));
        } catch (Throwable throwable) {
            // Any invocation failure is rethrown carrying only the property name, without the
            // original cause.
            throw new IllegalStateException("Media property read failed: " + name);
        }
    }
}
