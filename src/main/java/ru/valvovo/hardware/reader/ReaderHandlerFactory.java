/*
 * Picks and builds the IReaderHandler for the reader model saved in the app's private
 * SharedPreferences. setReaderType saves a ReaderType under READER_TYPE_KEY as its type string,
 * and getReaderType maps that string back with ReaderType.fromType, defaulting to BBPOS_EMVSWIPE
 * when nothing is saved. getHandler reads that choice and constructs the matching handler, passing
 * deviceAddress only to the wireless one and config only to EMVSwipeHandler.
 */
package ru.valvovo.hardware.reader;

import android.content.Context;

import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.bbpos.cswiper.CSwiperReaderHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

/**
 * Фабрика для создания обработчиков платежек
 */
public class ReaderHandlerFactory {
        /**
         * Each constant carries a wireless flag and the type string that is persisted and matched
         * when reading the preference back.
         */
        public static enum ReaderType {
            BBPOS_EMVSWIPE(false, "BBPos_uEMVSwipe"),
            WisePad_BT_EMVSWIPE(true,"BBPos_WisePad"),
            BBPOS_CSWIPER(false, "BBPos_CSwiper")
            ;

            // Enumeration constructor.
            ReaderType(boolean isWireless, String type) {
                this.isWireless = isWireless;
                this.type = type;
            }

            private boolean isWireless;
            private String type;
            public String getType() {
                return this.type;
            }
            public boolean isWireless() {
                return this.isWireless;
            }

            /**
             * Linear, case-insensitive search over the type strings, so "bbpos_cswiper" yields
             * BBPOS_CSWIPER; returns null when no constant matches.
             */
            public static ReaderType fromType(String type) {
                for (int i = 0; i < ReaderType.values().length; i++) {
                    if (type.equalsIgnoreCase(ReaderType.values()[i].getType())) {
                        return ReaderType.values()[i];
                    }
                }

                return null;
            }

            /**
             * toString returns the type string rather than the constant name, so the value saved
             * by setReaderType is exactly what fromType matches.
             */
            @Override
            public String toString() {
            // Return string value of type.
            return this.getType();
            }
         }

        public static final String READER_TYPE_KEY = "readerType";

    public static IReaderHandler getHandler(Context context,
                                            ReaderListener readerListener,
                                            String deviceAddress,
                                            String config) {

            // The switch runs on the persisted preference, so the handler returned depends on the
            // last setReaderType call, not on any argument.
            switch (getReaderType(context)) {
                case BBPOS_EMVSWIPE:
                    return new EMVSwipeHandler(context, readerListener, config);
                case WisePad_BT_EMVSWIPE:
                    return new WisePadReaderHandler(context, deviceAddress, readerListener);
                case BBPOS_CSWIPER:
                    return new CSwiperReaderHandler(context, readerListener);
            }

        // Every current constant returns inside the switch; this return satisfies the compiler and
        // makes EMVSwipeHandler the fallback.
        return new EMVSwipeHandler(context, readerListener, config);
    }

    public static void setReaderType(Context ctx, ReaderType readerType) {
        // The preferences file is named after the package; commit() writes synchronously, so a
        // following getReaderType sees the new value.
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putString(READER_TYPE_KEY, readerType.toString()).commit();
    }

    public static ReaderType getReaderType(Context ctx) {
        // When the key is absent, BBPOS_EMVSWIPE's type string is the default and resolves back to
        // BBPOS_EMVSWIPE.
        return ReaderType.fromType(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getString(READER_TYPE_KEY, ReaderType.BBPOS_EMVSWIPE.toString()));
    }
}
