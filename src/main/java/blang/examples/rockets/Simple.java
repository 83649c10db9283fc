/*
 * Builds a hierarchical rocket-failure model: a shared p0 drawn uniformly on [0, 1], a strength
 * drawn from an exponential with rate 1/10000, one Beta-distributed failure probability per rocket
 * type, and a Binomial failure count per type. The Builder collects data, plates and optional
 * p0/strength, fills defaults of 1.0 and constructs the model. components() then walks the
 * rocket-type plate and assembles the distribution objects. Distribution parameters are passed as
 * small Supplier classes that capture variables and compute values through lambdas, so each read
 * sees the variables' current values. The Supplier toString methods return the source expression
 * text.
 */
package blang.examples.rockets;

import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealVar;
import blang.distributions.Beta;
import blang.distributions.Binomial;
import blang.distributions.ContinuousUniform;
import blang.distributions.Exponential;
import blang.inits.Arg;
import blang.io.GlobalDataSource;
import blang.types.Index;
import blang.types.Plate;
import blang.types.Plated;
import blang.types.StaticUtils;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

public class Simple implements Model
{
  /**
   * Parameter inputs are held as suppliers and read through get() each time they are needed; the
   * Builder wraps fixed values in ConstantSupplier.
   */
  @Param private final Supplier<GlobalDataSource> data;
  @Param private final Supplier<Plate<String>> rocketTypes;
  @Param private final Supplier<Plated<IntVar>> numberOfLaunches;

  /**
   * These four are the model's random variables, stored directly rather than behind suppliers.
   */
  private final Plated<RealVar> failureProbabilities;
  private final Plated<IntVar> numberOfFailures;
  private final RealVar p0;
  private final RealVar strength;

  public GlobalDataSource getData()
  {
    return data.get();
  }

  public Plate<String> getRocketTypes()
  {
    return rocketTypes.get();
  }

  public Plated<IntVar> getNumberOfLaunches()
  {
    return numberOfLaunches.get();
  }

  public Plated<RealVar> getFailureProbabilities()
  {
    return failureProbabilities;
  }

  public Plated<IntVar> getNumberOfFailures()
  {
    return numberOfFailures;
  }

  public RealVar getP0()
  {
    return p0;
  }

  public RealVar getStrength()
  {
    return strength;
  }

  /**
   * Returns p0 itself; components() passes every model variable to the lookup helpers, and this
   * one reads only p0.
   */
  private static RealVar p0Value(GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures, RealVar p0, RealVar strength)
  {
    return p0;
  }

  /**
   * The lambda returns 0.0 on every read, giving the lower end of p0's uniform range.
   */
  private static RealVar lowerBound()
  {
    return () -> 0.0;
  }

  /**
   * Each get() builds a fresh constant RealVar; toString reports the bound as "0".
   */
  public static class LowerBoundSupplier implements Supplier<RealVar>
  {
    public RealVar get()
    {
      return lowerBound();
    }
    public String toString()
    {
      return "0";
    }
    public LowerBoundSupplier()
    {
    }
  }

  /**
   * Upper end of p0's uniform range; with lowerBound this gives the interval [0, 1].
   */
  private static RealVar upperBound()
  {
    return () -> 1.0;
  }

  public static class UpperBoundSupplier implements Supplier<RealVar>
  {
    public RealVar get()
    {
      return upperBound();
    }
    public String toString()
    {
      return "1";
    }
    public UpperBoundSupplier()
    {
    }
  }

  private static RealVar strengthValue(GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures, RealVar p0, RealVar strength)
  {
    return strength;
  }

  /**
   * Uses floating division because of the 1.0 literal, so the rate is 0.0001 rather than the
   * integer result 0.
   */
  private static RealVar rate()
  {
    return () -> 1.0 / 10000;
  }

  public static class RateSupplier implements Supplier<RealVar>
  {
    public RealVar get()
    {
      return rate();
    }
    public String toString()
    {
      return "1/10000";
    }
    public RateSupplier()
    {
    }
  }

  /**
   * The iteration order of components() per-type loop follows the plate's indices().
   */
  private static Iterable<Index<String>> rocketTypeIndices(GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures, RealVar p0, RealVar strength)
  {
    return rocketTypes.indices();
  }

  /**
   * Returns the Beta-distributed variable for one rocket type; lookupFailureProbability does the
   * same lookup for the Binomial side.
   */
  private static RealVar failureProbabilityValue(Index<String> rocketType, GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures, RealVar p0, RealVar strength)
  {
    return failureProbabilities.get(rocketType);
  }

  /**
   * The lambda re-reads both variables on every call, so the product tracks later changes to p0 or
   * strength; for example, p0 = 0.25 and strength = 4 give 1.0.
   */
  private static RealVar strengthTimesP0(RealVar p0, RealVar strength)
  {
    return () -> strength.doubleValue() * p0.doubleValue();
  }

  public static class StrengthTimesP0Supplier implements Supplier<RealVar>
  {
    public RealVar get()
    {
      return strengthTimesP0(p0, strength);
    }
    public String toString()
    {
      return "strength * p0";
    }
    private RealVar p0;
    private RealVar strength;
    public StrengthTimesP0Supplier(RealVar p0, RealVar strength)
    {
      this.p0 = p0;
      this.strength = strength;
    }
  }

  /**
   * Second Beta parameter; with p0 = 0.25 and strength = 4 it is 4 * 0.75 = 3.0, so both
   * parameters sum to strength.
   */
  private static RealVar strengthTimesOneMinusP0(RealVar p0, RealVar strength)
  {
    return () -> strength.doubleValue() * (1.0 - p0.doubleValue());
  }

  public static class StrengthTimesOneMinusP0Supplier implements Supplier<RealVar>
  {
    public RealVar get()
    {
      return strengthTimesOneMinusP0(p0, strength);
    }
    public String toString()
    {
      return "strength * (1.0 - p0)";
    }
    private RealVar p0;
    private RealVar strength;
    public StrengthTimesOneMinusP0Supplier(RealVar p0, RealVar strength)
    {
      this.p0 = p0;
      this.strength = strength;
    }
  }

  private static RealVar lookupFailureProbability(Index<String> rocketType, GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures, RealVar p0, RealVar strength)
  {
    return failureProbabilities.get(rocketType);
  }

  /**
   * Looks up the observed launch count for one rocket type from the parameter plate.
   */
  private static IntVar lookupNumberOfLaunches(Index<String> rocketType, GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures, RealVar p0, RealVar strength)
  {
    return numberOfLaunches.get(rocketType);
  }

  private static IntVar lookupNumberOfFailures(Index<String> rocketType, GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures, RealVar p0, RealVar strength)
  {
    return numberOfFailures.get(rocketType);
  }

  /**
   * Returns the launch count and does not read failureProbability; both are taken so the two
   * Binomial suppliers share a constructor shape.
   */
  private static IntVar launchCount(RealVar failureProbability, IntVar numberOfLaunch)
  {
    return numberOfLaunch;
  }

  /**
   * Captures both per-type variables once, when components() builds the Binomial for that type.
   */
  public static class LaunchCountSupplier implements Supplier<IntVar>
  {
    public IntVar get()
    {
      return launchCount(failureProbability, numberOfLaunch);
    }
    public String toString()
    {
      return "numberOfLaunch";
    }
    private RealVar failureProbability;
    private IntVar numberOfLaunch;
    public LaunchCountSupplier(RealVar failureProbability, IntVar numberOfLaunch)
    {
      this.failureProbability = failureProbability;
      this.numberOfLaunch = numberOfLaunch;
    }
  }

  /**
   * Returns the captured failure-probability variable, used as the Binomial's probability
   * argument.
   */
  private static RealVar failureProbabilityArg(RealVar failureProbability, IntVar numberOfLaunch)
  {
    return failureProbability;
  }

  public static class FailureProbabilityArgSupplier implements Supplier<RealVar>
  {
    public RealVar get()
    {
      return failureProbabilityArg(failureProbability, numberOfLaunch);
    }
    public String toString()
    {
      return "failureProbability";
    }
    private RealVar failureProbability;
    private IntVar numberOfLaunch;
    public FailureProbabilityArgSupplier(RealVar failureProbability, IntVar numberOfLaunch)
    {
      this.failureProbability = failureProbability;
      this.numberOfLaunch = numberOfLaunch;
    }
  }

  public static class Builder implements ModelBuilder
  {
    @Arg public GlobalDataSource data;
    /**
     * Each flag records that its field was supplied; a setter sets it even when given null, so
     * build() checks presence, not content.
     */
    @Arg public boolean data_initialized = false;
    @Arg public Plate<String> rocketTypes;
    @Arg public boolean rocketTypes_initialized = false;
    @Arg public Plated<IntVar> numberOfLaunches;
    @Arg public boolean numberOfLaunches_initialized = false;
    @Arg public Plated<RealVar> failureProbabilities;
    @Arg public boolean failureProbabilities_initialized = false;
    @Arg public Plated<IntVar> numberOfFailures;
    @Arg public boolean numberOfFailures_initialized = false;
    /**
     * p0 and strength stay optional; a null or empty Optional makes build() fall back to the
     * defaults.
     */
    @Arg public Optional<RealVar> p0;
    @Arg public Optional<RealVar> strength;
    public Builder setData(GlobalDataSource data) { data_initialized = true; this.data = data; return this; }
    public Builder setRocketTypes(Plate<String> rocketTypes) { rocketTypes_initialized = true; this.rocketTypes = rocketTypes; return this; }
    public Builder setNumberOfLaunches(Plated<IntVar> numberOfLaunches) { numberOfLaunches_initialized = true; this.numberOfLaunches = numberOfLaunches; return this; }
    public Builder setFailureProbabilities(Plated<RealVar> failureProbabilities) { failureProbabilities_initialized = true; this.failureProbabilities = failureProbabilities; return this; }
    public Builder setNumberOfFailures(Plated<IntVar> numberOfFailures) { numberOfFailures_initialized = true; this.numberOfFailures = numberOfFailures; return this; }
    /**
     * Optional.of throws NullPointerException when given null, so a null p0 cannot be set here.
     */
    public Builder setP0(RealVar p0) { this.p0 = Optional.of(p0); return this; }
    public Builder setStrength(RealVar strength) { this.strength = Optional.of(strength); return this; }
    /**
     * Fails fast on the first missing required field, in the order data, rocketTypes,
     * numberOfLaunches, failureProbabilities, numberOfFailures.
     */
    public Simple build() 
    {
      if (!data_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
      if (!rocketTypes_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing rocketTypes");
      if (!numberOfLaunches_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing numberOfLaunches");
      if (!failureProbabilities_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing failureProbabilities");
      if (!numberOfFailures_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing numberOfFailures");
      RealVar p0Value;
      // The null check is needed because an unset Optional field is null, not empty.
      if (p0 == null || !p0.isPresent())
        p0Value = Simple.defaultP0(data, rocketTypes, numberOfLaunches, failureProbabilities, numberOfFailures);
      else
        p0Value = p0.get();
      RealVar strengthValue;
      // p0 is resolved first because defaultStrength receives the chosen p0Value.
      if (strength == null || !strength.isPresent())
        strengthValue = Simple.defaultStrength(data, rocketTypes, numberOfLaunches, failureProbabilities, numberOfFailures, p0Value);
      else
        strengthValue = strength.get();
      // Data, rocketTypes and numberOfLaunches become fixed parameters wrapped in
      // ConstantSupplier; the remaining values are passed as the model's variables.
      return new Simple(failureProbabilities, numberOfFailures, p0Value, strengthValue, new ConstantSupplier(data), new ConstantSupplier(rocketTypes), new ConstantSupplier(numberOfLaunches));
    }
  }

  public static void main(String [] args)
  {
    // Hands the Builder class and the raw arguments to the runner, which drives argument parsing
    // and model construction.
    StaticJavaUtils.callRunner(Builder.class, args);
  }

  /**
   * Ignores its inputs and returns 1.0, a value inside p0's uniform range [0, 1].
   */
  private static RealVar defaultP0(GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures)
  {
    return StaticUtils.realVar(1.0);
  }

  /**
   * Ignores its inputs, including the resolved p0, and returns 1.0.
   */
  private static RealVar defaultStrength(GlobalDataSource data, Plate<String> rocketTypes, Plated<IntVar> numberOfLaunches, Plated<RealVar> failureProbabilities, Plated<IntVar> numberOfFailures, RealVar p0)
  {
    return StaticUtils.realVar(1.0);
  }

  /**
   * Stores references only; no check is made here that the plates cover the same rocket types.
   */
  public Simple(
    @DeboxedName("failureProbabilities") Plated<RealVar> failureProbabilities,
    @DeboxedName("numberOfFailures") Plated<IntVar> numberOfFailures,
    @DeboxedName("p0") RealVar p0,
    @DeboxedName("strength") RealVar strength,
    @Param @DeboxedName("data") Supplier<GlobalDataSource> data,
    @Param @DeboxedName("rocketTypes") Supplier<Plate<String>> rocketTypes,
    @Param @DeboxedName("numberOfLaunches") Supplier<Plated<IntVar>> numberOfLaunches)
  {
    this.data = data;
    this.rocketTypes = rocketTypes;
    this.numberOfLaunches = numberOfLaunches;
    this.failureProbabilities = failureProbabilities;
    this.numberOfFailures = numberOfFailures;
    this.p0 = p0;
    this.strength = strength;
  }
  
  @Override
  public Collection<ModelComponent> components()
  {
    // Builds a new list on every call, holding two global components plus two per rocket type; for
    // three types that is 8.
    ArrayList<ModelComponent> components = new ArrayList<>();
    // Prior on p0: uniform between the LowerBoundSupplier and UpperBoundSupplier values, 0 and 1.
    components.add(new ContinuousUniform(p0Value(this.data.get(), this.rocketTypes.get(), this.numberOfLaunches.get(), this.failureProbabilities, this.numberOfFailures, this.p0, this.strength), new LowerBoundSupplier(), new UpperBoundSupplier()));
    // Prior on strength: exponential with rate 0.0001.
    components.add(new Exponential(strengthValue(this.data.get(), this.rocketTypes.get(), this.numberOfLaunches.get(), this.failureProbabilities, this.numberOfFailures, this.p0, this.strength), new RateSupplier()));
    for(Index<String> rocketType : rocketTypeIndices(this.data.get(), this.rocketTypes.get(), this.numberOfLaunches.get(), this.failureProbabilities, this.numberOfFailures, this.p0, this.strength))
    {
      // Each type's failure probability is Beta with parameters strength * p0 and strength * (1 -
      // p0), so every type shares the same two global variables.
      components.add(new Beta(failureProbabilityValue(rocketType, this.data.get(), this.rocketTypes.get(), this.numberOfLaunches.get(), this.failureProbabilities, this.numberOfFailures, this.p0, this.strength), new StrengthTimesP0Supplier(this.p0, this.strength), new StrengthTimesOneMinusP0Supplier(this.p0, this.strength)));
      // The probability and launch count are looked up once per type and shared by both Binomial
      // suppliers.
      RealVar failureProbability = lookupFailureProbability(rocketType, this.data.get(), this.rocketTypes.get(), this.numberOfLaunches.get(), this.failureProbabilities, this.numberOfFailures, this.p0, this.strength);
      IntVar numberOfLaunch = lookupNumberOfLaunches(rocketType, this.data.get(), this.rocketTypes.get(), this.numberOfLaunches.get(), this.failureProbabilities, this.numberOfFailures, this.p0, this.strength);
      // The observed failure count is Binomial in the type's launch count and failure probability.
      components.add(new Binomial(lookupNumberOfFailures(rocketType, this.data.get(), this.rocketTypes.get(), this.numberOfLaunches.get(), this.failureProbabilities, this.numberOfFailures, this.p0, this.strength), new LaunchCountSupplier(failureProbability, numberOfLaunch), new FailureProbabilityArgSupplier(failureProbability, numberOfLaunch)));
    }
    return components;
  }
}
