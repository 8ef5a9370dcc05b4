/*
 * Decodes a QR code from luminance data into a validated link, and passes an accepted link to its
 * consumer through one static slot. decode limits ZXing to QR codes with its slower, more thorough
 * search; offer validates again before storing, take reads and empties the slot in one atomic step
 * so a link is consumed once, and clear discards it.
 */
package ru.dralevio.client;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicReference;

final class QrImport {
    private static final AtomicReference<String> RESULT=new AtomicReference<>();
    private QrImport(){}
    static String decode(LuminanceSource source) throws Exception{
        EnumMap<DecodeHintType,Object> hints=new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER,Boolean.TRUE);
        String value=new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),hints).getText().trim();
        SubscriptionParser.validateUrl(value);
        return value;
    }
    static void offer(String value) throws SubscriptionException{
        SubscriptionParser.validateUrl(value);
        RESULT.set(value);
    }
    static String take(){return RESULT.getAndSet(null);}
    static void clear(){RESULT.set(null);}
}
