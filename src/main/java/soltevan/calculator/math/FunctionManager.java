/*
 * Keeps a static name-to-entry table that init fills and call looks up when an expression's
 * function term is evaluated. Each entry checks the argument count before applying its lambda.
 * init must run before any call; until then every name is unknown.
 */
package soltevan.calculator.math;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;

/**
 * The functions an expression can call, by name.
 */
public class FunctionManager {
    private interface Function {
        Apfloat apply(Apfloat[] args);
    }

    private record Entry(int minArgs, int maxArgs, Function function) {
    }

    private static final Map<String, Entry> functions = new HashMap<>();

    public static void init() {
        Evaluator evaluator = Evaluator.instance;
        register("sqrt", 1, 1, a -> ApfloatMath.sqrt(a[0]));
        register("abs", 1, 1, a -> ApfloatMath.abs(a[0]));
        register("exp", 1, 1, a -> ApfloatMath.exp(a[0]));
        register("ln", 1, 1, a -> ApfloatMath.log(a[0]));
        // The optional second argument is the base. Without it the base is 10 at the first
        // argument's precision, so log of 100 is 2, and 8 with base 2 gives 3.
        register("log", 1, 2, a -> ApfloatMath.log(a[0], a.length > 1 ? a[1] : new Apfloat(10, a[0].precision())));
        // Angles are converted through the Evaluator when the function runs, so a change of angle
        // unit applies on the next recompute.
        register("sin", 1, 1, a -> ApfloatMath.sin(evaluator.toRadians(a[0])));
        register("cos", 1, 1, a -> ApfloatMath.cos(evaluator.toRadians(a[0])));
        register("tan", 1, 1, a -> ApfloatMath.tan(evaluator.toRadians(a[0])));
        register("asin", 1, 1, a -> evaluator.fromRadians(ApfloatMath.asin(a[0])));
        register("acos", 1, 1, a -> evaluator.fromRadians(ApfloatMath.acos(a[0])));
        register("atan", 1, 1, a -> evaluator.fromRadians(ApfloatMath.atan(a[0])));
        // With minArgs 1 the stream is never empty, so orElseThrow never throws.
        register("min", 1, Integer.MAX_VALUE, a -> Arrays.stream(a).min(Apfloat::compareTo).orElseThrow());
        register("max", 1, Integer.MAX_VALUE, a -> Arrays.stream(a).max(Apfloat::compareTo).orElseThrow());
    }

    private static void register(String name, int minArgs, int maxArgs, Function function) {
        functions.put(name, new Entry(minArgs, maxArgs, function));
    }

    static Apfloat call(String name, Apfloat[] args) {
        Entry entry = functions.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown function: " + name);
        }
        if (args.length < entry.minArgs() || args.length > entry.maxArgs()) {
            throw new IllegalArgumentException("Wrong number of arguments for " + name + ": " + args.length);
        }
        return entry.function().apply(args);
    }
}
