package throwables;

import c7.l_2;

import java.lang.reflect.Method;

import q6.f_2;

public class SuppressedExceptions {
   public void addSuppressed(Throwable cause, Throwable exception) {
      try {
         l_2.e(cause, "cause");
         l_2.e(exception, "exception");
         // The method is looked up once, when SuppressedMethodHolder is first used. If no matching
         // addSuppressed exists, this call does nothing.
         Method method = SuppressedMethodHolder.addSuppressed;
         if (method != null) {
            method.invoke(cause, exception);
         }
      } catch (Throwable thrown) {
         // Anything thrown by the checks or by invoke is rethrown as is, checked exceptions
         // included, with no extra wrapping.
         throw rethrow(thrown);
      }
   }

   public e7.c_2 createDefaultStrategy() {
      return new e7.b_2();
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
         l_2.d(throwableMethods, "throwableMethods");
         Method found = null;
         for (int i = 0; i < throwableMethods.length; i++) {
            Method it = throwableMethods[i];
            if (l_2.a(it.getName(), "addSuppressed")) {
               Class[] parameterTypes = it.getParameterTypes();
               l_2.d(parameterTypes, "it.parameterTypes");
               // Only the first addSuppressed whose parameter check matches Throwable.class is
               // kept.
               if (l_2.a(f_2.o(parameterTypes), Throwable.class)) {
                  found = it;
                  break;
               }
            }
         }
         addSuppressed = found;
         // Searches for getSuppressed as well; the result is not kept
         for (int i = 0; i < throwableMethods.length && !l_2.a(throwableMethods[i].getName(), "getSuppressed"); i++) {
         }
      }
   }
}
