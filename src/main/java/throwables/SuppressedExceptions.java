/*
 * Calls Throwable.addSuppressed through reflection when the runtime exposes it, and
 * createDefaultStrategy returns a new FallbackThreadLocalRandom. The Method lookup happens once,
 * when SuppressedMethodHolder is first used. If no match was found, addSuppressed does nothing.
 */
package throwables;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class SuppressedExceptions {
   public void addSuppressed(Throwable cause, Throwable exception) {
      try {
         Intrinsics.checkNotNullParameter(cause, "cause");
         Intrinsics.checkNotNullParameter(exception, "exception");
         Method method = SuppressedMethodHolder.addSuppressed;
         // A null Method means no addSuppressed(Throwable) overload was found, so the call is
         // skipped without error.
         if (method != null) {
            method.invoke(cause, exception);
         }
      } catch (Throwable thrown) {
         // Any failure, including a null argument or a reflective error, is rethrown unchanged and
         // not wrapped.
         throw rethrow(thrown);
      }
   }

   public Random createDefaultStrategy() {
      return new FallbackThreadLocalRandom();
   }

   // Rethrows any throwable, checked or not, without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final class SuppressedMethodHolder {
      public static final Method addSuppressed;

      static {
         new SuppressedMethodHolder();
         Method[] throwableMethods = Throwable.class.getMethods();
         Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
         Method found = null;
         for (int i = 0; i < throwableMethods.length; i++) {
            Method it = throwableMethods[i];
            if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
               Class[] parameterTypes = it.getParameterTypes();
               Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
               // Only an overload whose single parameter type is Throwable matches, because
               // singleOrNull gives null for zero parameters or for more than one.
               if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                  found = it;
                  break;
               }
            }
         }
         addSuppressed = found;
         // Searches for getSuppressed as well; the result is not kept
         for (int i = 0; i < throwableMethods.length && !Intrinsics.areEqual(throwableMethods[i].getName(), "getSuppressed"); i++) {
         }
      }
   }
}
