/*
 * Builds a two-state hidden Markov model for count data and assembles its parts for the blang
 * runtime. Each latent mean gets a Gamma prior. A Markov chain generates one latent state per
 * observation, and each observed count is Poisson with the mean picked out by its state. The
 * Builder fills in any absent argument from defaults, resolving them in order because each later
 * default receives the values resolved before it, and wraps every parameter in a ConstantSupplier.
 * components() passes each parameter on as a supplier object whose get re-reads the shared
 * suppliers on every call, so the components see the current values rather than a snapshot.
 */
package blang.examples;

import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealVar;
import blang.distributions.Gamma;
import blang.distributions.Poisson;
import blang.inits.Arg;
import blang.types.ExtensionUtils;
import blang.types.Simplex;
import blang.types.StaticUtils;
import blang.types.TransitionMatrix;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.xtext.xbase.lib.ExclusiveRange;
import org.eclipse.xtext.xbase.lib.IntegerRange;

public class Texting implements Model {

  /**
   * Stores every reference as given, without copying. chain must be at least as long as data, and
   * both are indexed with the same observation index in components().
   */
  public Texting(
      @DeboxedName("data") List<IntVar> data,
      @DeboxedName("chain") List<IntVar> chain,
      @DeboxedName("means") List<RealVar> means,
      @Param @DeboxedName("initialDist") Supplier<Simplex> initialDistSupplier,
      @Param @DeboxedName("transMtx") Supplier<TransitionMatrix> transMtxSupplier,
      @Param @DeboxedName("shape") Supplier<RealVar> shapeSupplier,
      @Param @DeboxedName("rate") Supplier<RealVar> rateSupplier)
  {
    this.data = data;
    this.chain = chain;
    this.means = means;
    this.initialDistSupplier = initialDistSupplier;
    this.transMtxSupplier = transMtxSupplier;
    this.shapeSupplier = shapeSupplier;
    this.rateSupplier = rateSupplier;
  }
  
  
  @Override 
  public Collection<ModelComponent> components() {
    // Components are added in a fixed order: the Gamma priors, then one MarkovModel, then one
    // Poisson per observation. For example, data of size 3 yields 2 + 1 + 3 = 6 components.
    ArrayList<ModelComponent> components = new ArrayList<>();
    // latentIndices yields 0 and 1, so means must hold at least two entries or means.get fails
    // inside latentMean.
    for (int latentIdx : latentIndices(data, chain, means, initialDistSupplier.get(), transMtxSupplier.get(), shapeSupplier.get(), rateSupplier.get())) 
      // Gamma-distributed latent mean of each state
      components.add(new Gamma(latentMean(latentIdx, data, chain, means, initialDistSupplier.get(), transMtxSupplier.get(), shapeSupplier.get(), rateSupplier.get()),
            new ShapeParamSupplier(this.shapeSupplier, this.rateSupplier),
            new RateParamSupplier(this.shapeSupplier, this.rateSupplier)));
    // The whole chain list goes to a single MarkovModel component rather than one component per
    // state.
    components.add( // Markov chain that generates the latent states
            new MarkovModel(latentChain(data, chain, means, initialDistSupplier.get(), transMtxSupplier.get(), shapeSupplier.get(), rateSupplier.get()),
                  new InitialDistParamSupplier(this.initialDistSupplier, this.transMtxSupplier),
                  new TransMtxParamSupplier(this.initialDistSupplier, this.transMtxSupplier) ));
    // Indices run from 0 to data.size() - 1, so empty data adds no Poisson components.
    for (int obsIdx : observationIndices(data, chain, means, initialDistSupplier.get(), transMtxSupplier.get(), shapeSupplier.get(), rateSupplier.get())) {
      // Latent state associated with current observation
      IntVar curLatent = latentAt(obsIdx, data, chain, means, initialDistSupplier.get(), transMtxSupplier.get(), shapeSupplier.get(), rateSupplier.get());
      // The mean is handed over as a supplier rather than a value, so each evaluation looks up the
      // mean for the latent state's current value.
      components.add(new Poisson(observationAt(obsIdx, data, chain, means, initialDistSupplier.get(), transMtxSupplier.get(), shapeSupplier.get(), rateSupplier.get()),
          new MeanOfLatentSupplier(curLatent, means)));
    }
    return components;
  }
  
  /**
   * Resolves a Poisson mean lazily from the held latent variable and means list on every get.
   * toString gives the expression text of the lookup it performs.
   */
  public static class MeanOfLatentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() { return meanOfLatent(curLatent, means); }
    @Override
    public String toString() { return "means.get(curLatent)"; }
    
    public MeanOfLatentSupplier(IntVar curLatent, List<RealVar> means) {
      this.curLatent = curLatent;
      this.means = means;
    }
    
    private IntVar curLatent;
    private List<RealVar> means;
  } 

  
  
  // Absent optional arguments are filled in by the default helper methods below.
  public static class Builder implements ModelBuilder { 
    /** 
     * The data to fit a model to
     */
    public @Arg List<IntVar> data;
    /** 
     * Just a flag to inform the builder when setData is called
     */     
    public @Arg boolean data_initialized;
    /** 
     * Chain of latent states
     */
    public @Arg Optional<List<IntVar>> chain;
    /** 
     * Latent means for each state
     */
    public @Arg Optional<List<RealVar>> means;
    /** 
     * distribution of initial state
     */
    public @Arg Optional<Simplex> initialDist;
    /** 
     * matrix of transition probabilities between states
     */
    public @Arg Optional<TransitionMatrix> transMtx;
    /** 
     * Parameter of latent means
     */
    public @Arg Optional<RealVar> shape;
    /** 
     * Parameter of latent means
     */
    public @Arg Optional<RealVar> rate;

    /**
     * Only data has an explicit flag; the other setters wrap their value in Optional. Any field
     * left null or empty is treated as absent by build.
     */
    public Builder setData(List<IntVar> data) { this.data_initialized = true; this.data = data; return this; }
    public Builder setChain(List<IntVar> chain) { this.chain = Optional.of(chain); return this; }
    public Builder setMeans(List<RealVar> means) { this.means = Optional.of(means); return this; }
    public Builder setInitialDist(Simplex initialDist) { this.initialDist = Optional.of(initialDist); return this; }
    public Builder setTransMtx(TransitionMatrix transMtx) { this.transMtx = Optional.of(transMtx); return this; }
    public Builder setShape(RealVar shape) { this.shape = Optional.of(shape); return this; }
    public Builder setRate(RealVar rate) { this.rate = Optional.of(rate); return this; }
    
    @Override
    public Texting build() {
      // data has no default, so build stops here if setData was never called, or if the flag was
      // not otherwise set to true.
      if (!this.data_initialized) {
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
      }
      // The blocks must stay in this order because each default method takes the values already
      // resolved above it. For example, defaultChain needs data, and defaultMeans needs chain.
      List<IntVar> chain;
      if (this.chain != null && this.chain.isPresent()) {
        chain = this.chain.get();
      } else {
        // The default chain gets one latent variable per observation, which keeps
        // chain.get(obsIdx) in range for every data index.
        chain = defaultChain(data);
      }
      List<RealVar> means;
      if (this.means != null && this.means.isPresent()) {
        means = this.means.get();
      } else {
        means = defaultMeans(data, chain);
      }
      Simplex initialDist;
      if (this.initialDist != null && this.initialDist.isPresent()) {
        initialDist = this.initialDist.get();
      } else {
        initialDist = defaultInitialDist(data, chain, means);
      }
      TransitionMatrix transMtx;
      if (this.transMtx != null && this.transMtx.isPresent()) {
        transMtx = this.transMtx.get();
      } else {
        transMtx = defaultTransMtx(data, chain, means, initialDist);
      }
      RealVar shape;
      if (this.shape != null && this.shape.isPresent()) {
        shape = this.shape.get();
      } else {
        shape = defaultShape(data, chain, means, initialDist, transMtx);
      }
      RealVar rate;
      if (this.rate != null && this.rate.isPresent()) {
        rate = this.rate.get();
      } else {
        rate = defaultRate(data, chain, means, initialDist, transMtx, shape);
      }
      // Each ConstantSupplier is created from the resolved object, and its get is what the getters
      // and parameter suppliers call.
      return new Texting(
           data,
           chain,
           means,
           new ConstantSupplier(initialDist),
           new ConstantSupplier(transMtx),
           new ConstantSupplier(shape),
           new ConstantSupplier(rate));
    }
  }
  
  // Default values used by the builder when an argument is absent
  private static List<IntVar> defaultChain(List<IntVar> data) {
    // For example, 5 observations give a chain of 5 latent integer variables.
    return StaticUtils.listOfIntVars(data.size());
  }
  private static List<RealVar> defaultMeans(List<IntVar> data, List<IntVar> chain) {
    // Two means, matching the two state indices that latentIndices walks over.
    return StaticUtils.listOfRealVars(2);
  }
  private static Simplex defaultInitialDist(List<IntVar> data, List<IntVar> chain, List<RealVar> means) {
    return StaticUtils.simplex(2);
  }
  private static TransitionMatrix defaultTransMtx(List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist) { 
    // A sticky default: each state stays put with probability 0.99 and switches with probability
    // 0.01, and each row sums to 1.
    return StaticUtils.transitionMatrix(new double[][]{{0.99,0.01},{0.01,0.99}});
  }
  private static RealVar defaultShape(List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist, TransitionMatrix transMtx) { 
    // Returns a RealVar lambda whose value is the constant 1.0, independent of all the arguments.
    return () -> 1.0;
  }
  private static RealVar defaultRate(List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist, TransitionMatrix transMtx, RealVar shape) { 
    // Also the constant 1.0, so the default Gamma prior uses shape 1 and rate 1.
    return () -> 1.0;
  }
  
  // Data (observed random variables)
  private final List<IntVar> data;
  
  // Hidden, latent (unobserved) random variables
  private final List<IntVar> chain;
  /**
   * This list is indexed by latent state value, so its size must cover every value a chain entry
   * can take.
   */
  private final List<RealVar> means;
  
  // Various parameters
  @Param
  private final Supplier<Simplex> initialDistSupplier;
  @Param
  private final Supplier<TransitionMatrix> transMtxSupplier;
  @Param
  private final Supplier<RealVar> shapeSupplier;
  @Param
  private final Supplier<RealVar> rateSupplier;
  
  // Getters
  public List<IntVar> getData()               { return data;                                }
  public List<IntVar> getChain()              { return chain;                               }
  public List<RealVar> getMeans()             { return means;                               }
  /**
   * The parameter getters call their supplier on each access instead of returning a stored field.
   */
  public Simplex getInitialDist()             { return initialDistSupplier.get();           }
  public TransitionMatrix getTransMtx() { return transMtxSupplier.get();      }
  public RealVar getShape()                   { return shapeSupplier.get();                 }
  public RealVar getRate()                 { return rateSupplier.get();                  }
  
   
   public static void main(String [] arguments) {
     // Hands the Builder class to the shared runner along with the command-line arguments, so the
     // builder's @Arg fields are what the command line can set.
     StaticJavaUtils.callRunner(Builder.class, arguments);
   }
   
  
   private static Iterable<Integer> latentIndices(List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist, TransitionMatrix transMtx, RealVar shape, RealVar rate) {
  	 // Xbase IntegerRange includes both ends, so this iterates over 0 and 1, one entry per state.
  	 return new IntegerRange(0,1);    
   }

   private static RealVar latentMean(int latentIdx, List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist, TransitionMatrix transMtx, RealVar shape, RealVar rate) {
  	 // Returns the stored variable itself, so the Gamma component is attached to the same object
  	 // held in means.
  	 return means.get(latentIdx);  	   
   }

   private static RealVar shapeParam(RealVar shape, RealVar rate) {
  // Takes rate only so it shares a signature with rateParam. The result is shape unchanged.
  return shape;  	   
   }  public static class ShapeParamSupplier implements Supplier<RealVar> {
    private Supplier<RealVar> shapeSupplier;
    private Supplier<RealVar> rateSupplier;
		/**
		 * Reads both suppliers on each call before selecting shape, so a replaced supplier value
		 * is picked up on the next get.
		 */
		@Override
		public RealVar get() { return shapeParam(shapeSupplier.get(), rateSupplier.get()); }
     
    @Override
    public String toString() { return "shape"; }

		public ShapeParamSupplier(Supplier<RealVar> shapeSupplier, Supplier<RealVar> rateSupplier) {
this.shapeSupplier = shapeSupplier; this.rateSupplier = rateSupplier;		}
   }


   private static RealVar rateParam(RealVar shape, RealVar rate) {
  // Mirror of shapeParam: takes both values and returns rate unchanged.
  return rate;  	   
   }  public static class RateParamSupplier implements Supplier<RealVar> {
    private Supplier<RealVar> shapeSupplier;
    private Supplier<RealVar> rateSupplier;
		/**
		 * Like ShapeParamSupplier.get, this re-reads both suppliers on each call and then selects
		 * rate.
		 */
		@Override
		public RealVar get() { return rateParam(shapeSupplier.get(), rateSupplier.get()); }
     
    @Override
    public String toString() { return "rate"; }

		public RateParamSupplier(Supplier<RealVar> shapeSupplier, Supplier<RealVar> rateSupplier) {
this.shapeSupplier = shapeSupplier; this.rateSupplier = rateSupplier;		}
   }


   private static List<IntVar> latentChain(List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist, TransitionMatrix transMtx, RealVar shape, RealVar rate) {
  	 // Returns the very list held by the model, so the MarkovModel and the per-observation lookups
  	 // in latentAt share the same latent variables.
  	 return chain;    
   }

   private static Simplex initialDistParam(Simplex initialDist, TransitionMatrix transMtx) {
  // Receives the transition matrix but returns the initial distribution unchanged.
  return initialDist;  	   
   } 
 /**
  * Supplies the MarkovModel's initial distribution, re-reading both parameter suppliers on each
  * get.
  */
 public static class InitialDistParamSupplier implements Supplier<Simplex> {
    private Supplier<Simplex> initialDistSupplier;
    private Supplier<TransitionMatrix> transMtxSupplier;
		@Override
		public Simplex get() { return initialDistParam(initialDistSupplier.get(), transMtxSupplier.get()); }
     
    @Override
    public String toString() { return "initialDist"; }

		public InitialDistParamSupplier(Supplier<Simplex> initialDistSupplier, Supplier<TransitionMatrix> transMtxSupplier) {
this.initialDistSupplier = initialDistSupplier; this.transMtxSupplier = transMtxSupplier;		}
   }

   private static TransitionMatrix transMtxParam(Simplex initialDist, TransitionMatrix transMtx) {
  // Receives the initial distribution but returns the transition matrix unchanged.
  return transMtx;  	   
   } 
 /**
  * Supplies the MarkovModel's transition matrix in the same lazy way as InitialDistParamSupplier.
  */
 public static class TransMtxParamSupplier implements Supplier<TransitionMatrix> {
    private Supplier<Simplex> initialDistSupplier;
    private Supplier<TransitionMatrix> transMtxSupplier;
		@Override
		public TransitionMatrix get() { return transMtxParam(initialDistSupplier.get(), transMtxSupplier.get()); }
     
    @Override
    public String toString() { return "transMtx"; }

		public TransMtxParamSupplier(Supplier<Simplex> initialDistSupplier, Supplier<TransitionMatrix> transMtxSupplier) {
this.initialDistSupplier = initialDistSupplier; this.transMtxSupplier = transMtxSupplier;		}
   }


   private static Iterable<Integer> observationIndices(List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist, TransitionMatrix transMtx, RealVar shape, RealVar rate) {
  	 // The true flag makes the range ascend, so it covers 0 up to but not including data.size().
  	 // Size 3 gives 0, 1 and 2, and size 0 gives nothing.
  	 return new ExclusiveRange(0, data.size(), true);    
   }

   private static IntVar latentAt(int obsIdx, List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist, TransitionMatrix transMtx, RealVar shape, RealVar rate) {
  	 // Pairs observation obsIdx with the latent state at the same position in chain.
  	 return chain.get(obsIdx);    
   }

   private static IntVar observationAt(int obsIdx, List<IntVar> data, List<IntVar> chain, List<RealVar> means, Simplex initialDist, TransitionMatrix transMtx, RealVar shape, RealVar rate) {
  	 // Returns the observed variable itself, so the Poisson component refers to the entry held in
  	 // data.
  	 return data.get(obsIdx);    
   }

   private static RealVar meanOfLatent(IntVar curLatent, List<RealVar> means) {
  	 // Delegates to ExtensionUtils.get with the means list and the latent variable, the lookup
  	 // that MeanOfLatentSupplier.toString writes as means.get(curLatent).
  	 return ExtensionUtils.get(means,curLatent);    
   }



}
