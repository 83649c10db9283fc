// Replacement of the outside modelling runtime that the models import (see README).
package ca.ubc.stat.blang;

import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealVar;
import blang.io.GlobalDataSource;
import blang.types.Index;
import blang.types.LatentInt;
import blang.types.LatentReal;
import blang.types.Plate;
import blang.types.Plated;
import blang.types.Simplex;
import blang.types.TransitionMatrix;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

/**
 * The runner: fills a builder's @Arg fields from "--NAME VALUE" arguments, builds the model and
 * samples its latent variables by single-variable Metropolis steps, printing the samples as CSV.
 */
public class StaticJavaUtils {
  /**
   * The scan count and seed are fixed in this stub, and the samples go to standard output. Blang's
   * own runner instead takes its sampling engine, seed and iteration counts as command-line
   * options, and writes the samples to files in an execution folder.
   */
  private static final int SCANS = 1000;
  private static final long SEED = 1;

  public static void callRunner(Class<? extends ModelBuilder> builderClass, String[] args) {
    try {
      ModelBuilder builder = builderClass.getDeclaredConstructor().newInstance();
      for (int i = 0; i < args.length; i += 2) {
        if (!args[i].startsWith("--") || i + 1 == args.length)
          throw new IllegalArgumentException("Expected --NAME VALUE, got " + args[i]);
        Field field = builderClass.getField(args[i].substring(2));
        set(builder, field, parse(field.getGenericType(), args[i + 1]));
      }
      fillFromDataSource(builder);
      Model model = builder.build();
      sample(model.components(), latentVariables(model));
    } catch (NoSuchFieldException e) {
      throw new IllegalArgumentException("Unknown argument --" + e.getMessage());
    } catch (ReflectiveOperationException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Fills each unset Plate and Plated field from the data source, by the field's name. */
  private static void fillFromDataSource(ModelBuilder builder) throws ReflectiveOperationException {
    GlobalDataSource source = null;
    for (Field field : builder.getClass().getFields())
      if (field.get(builder) instanceof GlobalDataSource given) source = given;
    if (source == null) return;
    List<Map<String, String>> rows = source.rows();
    for (Field field : builder.getClass().getFields()) {
      String name = field.getName();
      if (field.get(builder) != null) continue;
      if (field.getType() == Plate.class)
        set(builder, field, new Plate<>(rows.stream().map(row -> new Index<>(name, row.get(name))).distinct().toList()));
      if (field.getType() == Plated.class) {
        Type element = argument(field.getGenericType());
        set(builder, field, new Plated<>(index -> !rows.get(0).containsKey(name) ? latent(element)
            : fixed(element, rows.stream().filter(row -> index.key().equals(row.get(index.plateName())))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No row for " + index)).get(name))));
      }
    }
  }

  private static void set(ModelBuilder builder, Field field, Object value) throws ReflectiveOperationException {
    field.set(builder, value);
    for (Field flag : builder.getClass().getFields())
      if (flag.getName().equals(field.getName() + "_initialized")) flag.setBoolean(builder, true);
  }

  private static Object parse(Type type, String value) throws IOException {
    if (type instanceof ParameterizedType generic && generic.getRawType() == Optional.class)
      return Optional.of(parse(argument(type), value));
    if (type instanceof ParameterizedType generic && generic.getRawType() == List.class)
      return lines(value).stream().map(line -> fixed(argument(type), line)).toList();
    if (type == Simplex.class) return new Simplex(numbers(lines(value)));
    if (type == TransitionMatrix.class)
      return new TransitionMatrix(lines(value).stream().map(line -> numbers(Arrays.asList(line.split(",")))).toArray(double[][]::new));
    if (type == GlobalDataSource.class) return GlobalDataSource.read(Path.of(value));
    return fixed(type, value);
  }

  private static Type argument(Type type) {
    return ((ParameterizedType) type).getActualTypeArguments()[0];
  }

  private static List<String> lines(String file) throws IOException {
    return Files.readAllLines(Path.of(file)).stream().map(String::trim).filter(line -> !line.isEmpty()).toList();
  }

  private static double[] numbers(List<String> items) {
    return items.stream().mapToDouble(item -> Double.parseDouble(item.trim())).toArray();
  }

  /** A given value: observed data or a parameter, never sampled. */
  private static Object fixed(Type type, String text) {
    if (type == IntVar.class) {
      int value = Integer.parseInt(text.trim());
      return (IntVar) () -> value;
    }
    if (type == RealVar.class) {
      double value = Double.parseDouble(text.trim());
      return (RealVar) () -> value;
    }
    throw new IllegalArgumentException("Cannot read a " + type.getTypeName() + " from the command line");
  }

  private static Object latent(Type type) {
    return type == IntVar.class ? new LatentInt(0) : new LatentReal(0.5);
  }

  /** The latent variables among the model's random variables (its fields without @Param), by name. */
  private static Map<String, Object> latentVariables(Model model) throws IllegalAccessException {
    Map<String, Object> latent = new LinkedHashMap<>();
    for (Field field : model.getClass().getDeclaredFields()) {
      if (field.isAnnotationPresent(Param.class)) continue;
      field.setAccessible(true);
      String name = field.getName();
      Object value = field.get(model);
      if (value instanceof List<?> list)
        for (int i = 0; i < list.size(); i++) putIfLatent(latent, name + "[" + i + "]", list.get(i));
      else if (value instanceof Plated<?> plated)
        plated.values().forEach((index, variable) -> putIfLatent(latent, name + "[" + index.key() + "]", variable));
      else
        putIfLatent(latent, name, value);
    }
    return latent;
  }

  private static void putIfLatent(Map<String, Object> latent, String name, Object variable) {
    if (variable instanceof LatentInt || variable instanceof LatentReal) latent.put(name, variable);
  }

  private static void sample(Collection<ModelComponent> components, Map<String, Object> latent) {
    Random random = new Random(SEED);
    PrintWriter out = new PrintWriter(System.out);
    out.println("sample,variable,value");
    double current = logDensity(components);
    for (int scan = 0; scan < SCANS; scan++) {
      for (Object variable : latent.values()) {
        Runnable undo;
        if (variable instanceof LatentReal real) {
          double old = real.doubleValue();
          real.set(old + random.nextGaussian());
          undo = () -> real.set(old);
        } else {
          LatentInt integer = (LatentInt) variable;
          int old = integer.intValue();
          integer.set(old + (random.nextBoolean() ? 1 : -1));
          undo = () -> integer.set(old);
        }
        // -inf against -inf gives NaN, which no log(U) is below: that move is refused.
        double proposed = logDensity(components);
        if (Math.log(random.nextDouble()) < proposed - current) current = proposed;
        else undo.run();
      }
      for (Map.Entry<String, Object> entry : latent.entrySet()) {
        Object variable = entry.getValue();
        String value = variable instanceof LatentReal real ? String.valueOf(real.doubleValue())
            : String.valueOf(((LatentInt) variable).intValue());
        out.println(scan + "," + entry.getKey() + "," + value);
      }
    }
    out.flush();
  }

  /** The sum of the components' log densities, stopping at the first -inf. */
  private static double logDensity(Collection<ModelComponent> components) {
    double sum = 0;
    for (ModelComponent component : components) {
      double logDensity = component.logDensity();
      if (logDensity == Double.NEGATIVE_INFINITY) return logDensity;
      sum += logDensity;
    }
    return sum;
  }
}
