/*
 * Builds, at class load, a fixed table of public static constants: zzqx values made by their
 * constructors (some through a following zzc() call), and zzqy values that each wrap a Java class
 * together with one of those zzqx values. Reference types use zzuu(type, value), primitives use
 * zzuv(primitive class, wrapper class, value), and a few use zzuy, zzuw or values copied from zzti
 * and zztf. The static methods build more wrappers on demand, look up an optional factory by
 * reflection, and narrow a long to an int with a range check.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

public final class zzvk {
    public static final zzqx zza = new zzuj().zzc();
    public static final zzqy zzb = new zzuu(Class.class, zzvk.zza);
    public static final zzqx zzc = new zzut().zzc();
    public static final zzqy zzd = new zzuu(BitSet.class, zzvk.zzc);
    public static final zzqx zze = new zzuz();
    public static final zzqx zzf = new zzva();
    public static final zzqy zzg;
    public static final zzqx zzh;
    public static final zzqy zzi;
    public static final zzqx zzj;
    public static final zzqy zzk;
    public static final zzqx zzl;
    public static final zzqy zzm;
    public static final zzqx zzn;
    public static final zzqy zzo;
    public static final zzqx zzp;
    public static final zzqy zzq;
    public static final zzqx zzr;
    public static final zzqy zzs;
    public static final zzqx zzt;
    public static final zzqx zzu;
    public static final zzqx zzv;
    public static final zzqx zzw;
    public static final zzqy zzx;
    public static final zzqx zzy;
    public static final zzqx zzz;
    public static final zzqy zzA;
    public static final zzqx zzB;
    public static final zzqy zzC;
    public static final zzqx zzD;
    public static final zzqy zzE;
    public static final zzqy zzF;
    public static final zzqx zzG;
    public static final zzqy zzH;
    public static final zzqx zzI;
    public static final zzqy zzJ;
    public static final zzqx zzK;
    public static final zzqy zzL;
    public static final zzqx zzM;
    public static final zzqy zzN;
    public static final zzqx zzO;
    public static final zzqy zzP;
    public static final zzqx zzQ;
    public static final zzqy zzR;
    public static final zzqx zzS;
    public static final zzqy zzT;
    public static final zzqx zzU;
    public static final zzqy zzV;
    public static final zzqx zzW;
    public static final zzqy zzX;
    public static final zzqx zzY;
    public static final zzqy zzZ;
    public static final zzqy zzaa;

    static {
        // Field initializers above this block run first in textual order, so zze already exists
        // here; inside the block each wrapper reads the field assigned just before it, and the
        // order must stay because a final static field cannot be read by simple name before it is
        // assigned.
        Class<Boolean> booleanType = boolean.class;
        zzg = new zzuv(booleanType, Boolean.class, zze);
        zzh = new zzvb();
        Class<Byte> byteType = byte.class;
        zzi = new zzuv(byteType, Byte.class, zzh);
        zzj = new zzvc();
        Class<Short> shortType = short.class;
        zzk = new zzuv(shortType, Short.class, zzj);
        zzl = new zzvd();
        Class<Integer> intType = int.class;
        zzm = new zzuv(intType, Integer.class, zzl);
        // As with zza and zzc, the stored value is the result of zzc() on the new object, not the
        // object itself; the same holds for zzp, zzr and zzS.
        zzn = new zzve().zzc();
        zzo = new zzuu(AtomicInteger.class, zzn);
        zzp = new zzua().zzc();
        zzq = new zzuu(AtomicBoolean.class, zzp);
        zzr = new zzub().zzc();
        zzs = new zzuu(AtomicIntegerArray.class, zzr);
        zzt = new zzud();
        zzu = new zzvi(true);
        zzv = new zzvg(true);
        zzw = new zzue();
        Class<Character> charType = char.class;
        zzx = new zzuv(charType, Character.class, zzw);
        zzy = new zzuf();
        zzz = new zzug();
        zzA = new zzuu(BigDecimal.class, zzz);
        zzB = new zzuh();
        zzC = new zzuu(BigInteger.class, zzB);
        zzD = new zzui();
        zzE = new zzuu(zzrz.class, zzD);
        // String is paired with zzy, created earlier in this block, rather than with a value made
        // next to it.
        zzF = new zzuu(String.class, zzy);
        zzG = new zzuk();
        zzH = new zzuu(StringBuilder.class, zzG);
        zzI = new zzul();
        zzJ = new zzuu(StringBuffer.class, zzI);
        zzK = new zzum();
        zzL = new zzuu(URL.class, zzK);
        zzM = new zzun();
        zzN = new zzuu(URI.class, zzM);
        zzO = new zzuo();
        zzP = new zzuy(InetAddress.class, zzO);
        zzQ = new zzup();
        zzR = new zzuu(UUID.class, zzQ);
        zzS = new zzuq().zzc();
        zzT = new zzuu(Currency.class, zzS);
        zzU = new zzur("year", "month", "dayOfMonth", "hourOfDay", "minute", "second");
        zzV = new zzuw(Calendar.class, GregorianCalendar.class, zzU);
        zzW = new zzus();
        zzX = new zzuu(Locale.class, zzW);
        // zzY and zzaa are not created here; they hold the same objects as the static zza fields
        // of zzti and zztf.
        zzY = zzti.zza;
        zzZ = new zzuy(zzql.class, zzY);
        zzaa = zztf.zza;
    }

    /**
     * Throws NullPointerException for a null argument before wrapping it in zzvf and returning
     * that wrapper's zzc(); zzb does the same with zzuc.
     */
    public static zzqx zza(zzqx adapter) {
        Objects.requireNonNull(adapter);
        return new zzvf(adapter).zzc();
    }

    public static zzqx zzb(zzqx adapter) {
        Objects.requireNonNull(adapter);
        return new zzuc(adapter).zzc();
    }

    /**
     * Loads the named class, calls its no-argument constructor, casts the instance to zzvh and
     * returns its zza(); if the class is missing or cannot be constructed or linked, the catch
     * leaves factory null, so callers must handle a null result.
     */
    public static zzqy zzc() {
        zzqy factory = null;
        try {
            factory = ((zzvh) Class.forName("com.google.gson.internal.bind.JavaTimeTypeAdapters")
                    .getDeclaredConstructor((Class<?>[]) null).newInstance((Object[]) null)).zza();
        } catch (ReflectiveOperationException | LinkageError e) {
            // Optional adapters are not available; no factory.
        }
        return factory;
    }

    /**
     * The cast is checked by comparing back against the long: 42L returns 42, while 2147483648L
     * narrows to -2147483648, which differs, so it throws with the message "Too big for an int:
     * 2147483648".
     */
    static int access$3400(long value) {
        int result = (int) value;
        if (result != value) {
            // The fixed prefix is exactly 20 characters, so this capacity holds the whole message
            // without the builder growing.
            int capacity = String.valueOf(value).length() + 20;
            String message = new StringBuilder(capacity).append("Too big for an int: ").append(value).toString();
            throw new IllegalArgumentException(message);
        }
        return result;
    }

    public static zzqy zzd(Class type, zzqx adapter) {
        return new zzuu(type, adapter);
    }

    public static zzqy zze(Class type, Class boxedType, zzqx adapter) {
        return new zzuv(type, boxedType, adapter);
    }
}
