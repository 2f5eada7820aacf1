// Stand-in for androidx.emoji:emoji 1.x EmojiCompat (not served): keeps the config; text is left as the system font draws it.
package androidx.emoji.text;

public class EmojiCompat {
    private static volatile EmojiCompat instance;
    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        instance = new EmojiCompat(config);
        config.loader.load(new MetadataRepoLoaderCallback() {
            @Override
            public void onLoaded() { }

            @Override
            public void onFailed(Throwable throwable) { }
        });
        return instance;
    }

    public static EmojiCompat get() {
        if (instance == null) throw new IllegalStateException("EmojiCompat is not initialized.");
        return instance;
    }

    public boolean isReplaceAll() {
        return config.replaceAll;
    }

    public interface MetadataRepoLoader {
        void load(MetadataRepoLoaderCallback loaderCallback);
    }

    public abstract static class MetadataRepoLoaderCallback {
        public abstract void onLoaded();

        public abstract void onFailed(Throwable throwable);
    }

    public abstract static class Config {
        final MetadataRepoLoader loader;
        boolean replaceAll;

        protected Config(MetadataRepoLoader loader) {
            this.loader = loader;
        }

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }
    }
}
