/*
 * Holds an ordered list of SubPlanoTreino exercises and answers lookups by plan letter, runtime
 * subclass name, sequence, name or id, each by a linear scan in insertion order.
 * getSingletonInstance gives one shared instance, while the public constructors create independent
 * lists. Navigation wraps around. Asking for the next exercise after the last returns the first,
 * and the previous before the first returns the last, both within the same subclass and plan.
 */
package com.peltelin.AcademiaDoPro.library;

import java.util.ArrayList;
import java.util.Iterator;

public class ListaPlanoTreino {
    
	/**
	 * Insertion order matters: first-match lookups and next/previous navigation scan in this
	 * order, not by sequence value.
	 */
	private ArrayList<SubPlanoTreino> planoTreino;
	
	//SINGLETON
	private static ListaPlanoTreino singletonInstance;
	
	//CONSTRUCTOR
	public ListaPlanoTreino(){
		planoTreino = new ArrayList<SubPlanoTreino>();	
	}
	
	/**
	 * Created on the first call. Later calls return the same object until removeSingletonInstance
	 * clears the static field.
	 */
	public static ListaPlanoTreino getSingletonInstance(){
		
		//INITIALIZE
		if(singletonInstance == null){
			singletonInstance = new ListaPlanoTreino();
		}
		
		return singletonInstance;
	}
	
	//REMOVE INSTANCE IF NECESSARY
	public void removeSingletonInstance(){
		// An instance method that clears the static field, whatever object it is called on. The
		// next getSingletonInstance call then builds a fresh empty list.
		singletonInstance = null;
	}
	
	public ListaPlanoTreino(ArrayList<? extends SubPlanoTreino> exercicio){
	 
		// Copies the given elements into a new list, so later changes to the argument list do not
		// affect this one.
		planoTreino = new ArrayList<SubPlanoTreino>(exercicio);
	}
	
	public void insereExercicio(SubPlanoTreino exercicio){
		planoTreino.add(exercicio);
	}
	
	//RETORNA LISTA DE EXERCICIOS DE UM DETERMINADO PLANO
	public ArrayList<SubPlanoTreino> receberListaExercicios(char plano){
		
		ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<SubPlanoTreino>();
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			if(exercicio.getPlano() == plano){
				
				listaExercicios.add(exercicio);		
			}
		}
		
		return listaExercicios;
	}
	
	/**
	 * Counts every exercise in the plan regardless of subclass, Alongamentos included.
	 */
	public int receberExerciciosPorPlano(char plano){
		int conta = 0;
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			if(exercicio.getPlano() == plano){
		
				conta++;
			}
		}
		
		return conta;
	}
	
	//RECEIVE EXERCISES BY PLAN AND EXCLUDE ALONGAMENTOS
	public ArrayList<SubPlanoTreino> receberListaExerciciosSemAlongamentos(char plano){
		
		ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<SubPlanoTreino>();
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			
			//CHECK IF IS NOT ALONGAMENTOS
			if(exercicio.getPlano() == plano && !exercicio.getClass().getSimpleName().equals("Alongamentos")){
				
				listaExercicios.add(exercicio);		
			}
		}
		
		return listaExercicios;
	}
	
	public SubPlanoTreino receberExerciciosPorIndice(int indice){
		return planoTreino.get(indice);
	}
	
	public SubPlanoTreino receberExercicioPorId(String subPlanoTreino, char plano, String idExercicio){
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			
			//IF ID EQUAL AND EQUAL TYPE
			if(exercicio.getClass().getSimpleName().equals(subPlanoTreino) && exercicio.getPlano() == plano && exercicio.getIdExercicio().equalsIgnoreCase(idExercicio)){
				
				return exercicio;
			}
		}
		
		return null;
	}
	
	public SubPlanoTreino receberProximoExercicio(String classe, int sequeciaAtual, char plano){
		
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){

			SubPlanoTreino exercicio = it.next();
			// Returns the first exercise in list order whose numeric sequence is greater than
			// sequeciaAtual, not the smallest such one. For example, with sequences 1, 2, 3 and
			// current 3 nothing matches, so the first exercise is returned. getSequencia must
			// parse as an int, or NumberFormatException propagates.
			if(exercicio.getClass().getSimpleName().equals(classe) && exercicio.getPlano() == plano && Integer.parseInt(exercicio.getSequencia()) > sequeciaAtual){
					
				return exercicio;
			}
		}
		
		//ENCONTRA O PRIMEIRO EXERCICIO
		return receberPrimeiroExercicio(classe, plano);
	}
	
	public SubPlanoTreino receberAnteriorExercicio(String classe, int sequeciaAtual, char plano){
		
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		SubPlanoTreino encExercicio = null;
		
		while(it.hasNext()){

			SubPlanoTreino exercicio = it.next();
			// Keeps overwriting, so the result is the last match in list order with a lower
			// sequence. With sequences 1, 2, 3 and current 1 nothing matches, so the last exercise
			// is returned.
			if(exercicio.getClass().getSimpleName().equals(classe) && exercicio.getPlano() == plano && Integer.parseInt(exercicio.getSequencia()) < sequeciaAtual){
					
				encExercicio = exercicio;
			}
		}
		
		if(encExercicio == null){
			encExercicio = receberUltimoExercicio(classe, plano);
		}
		
		return encExercicio;
	}
	
	public SubPlanoTreino receberPrimeiroExercicio(String classe, char plano){
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			if(exercicio.getClass().getSimpleName().equals(classe) && exercicio.getPlano() == plano){
				
				return exercicio;
			}
		}
		
		// Null when no exercise of that subclass and plan exists, which also makes the
		// next/previous methods return null.
		return null;
	}
	
	public SubPlanoTreino receberUltimoExercicio(String classe, char plano){
		
		SubPlanoTreino ultimo = null;		
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			if(exercicio.getClass().getSimpleName().equals(classe) && exercicio.getPlano() == plano){
				
				ultimo = exercicio;
			}
		}
		
		return ultimo;
	}
	
	public String receberIdExerciciosPorNome(String nomeExercicio){
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			// The name comparison tolerates null: a null nomeExercicio matches an exercise whose
			// name is null.
			if(nomeExercicio == null ? exercicio.getNome() == null : nomeExercicio.equals(exercicio.getNome())){
				
				return exercicio.getIdExercicio();
			}
		}
		
		return null;
	}
	
	public int receberExerciciosPorTipo(String tipoExercicio, char plano){
		int conta = 0;
		
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			if(exercicio.getClass().getSimpleName().equals(tipoExercicio) && exercicio.getPlano() == plano){
		
				conta++;
			}
		}
				
		return conta;
	}
	
	public ArrayList<String> receberEspecificacaoExercicios(String nome){
		ArrayList<String> array = new ArrayList<String>();
		Iterator<SubPlanoTreino> it = planoTreino.iterator();

		while(it.hasNext()){

			SubPlanoTreino exercicio = it.next();
			// For the first exercise with this name, returns a two-element list of its
			// specification then its agonist muscle, or null when none matches.
			if(exercicio.getNome().equals(nome)){

				array.add(exercicio.getEspecificacao());
				if(exercicio.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")){
					
					TreinoFuncional exeTF = (TreinoFuncional) exercicio;
					array.add(exeTF.getMusculoAgonista());
				}
				else if(exercicio.getClass().getSimpleName().equalsIgnoreCase("Musculacao")){

					Musculacao exeM = (Musculacao) exercicio;
					array.add(exeM.getMusculoAgonista());
				}
				else{

					// Any subclass other than TreinoFuncional and Musculacao is cast to
					// Alongamentos; the cast throws ClassCastException for another type.
					Alongamentos exeA = (Alongamentos) exercicio;
					array.add(exeA.getMusculoAgonista());
				}
				
				return array;
			}
		}
		
		return null;
	}
	
	//IGNORES LETTER CASE OF THE CLASS NAME
	public ArrayList<SubPlanoTreino> receberListaExerciciosPorTipo(String subPlanoTreino, char plano){		
		ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<SubPlanoTreino>();	
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		//LOOP
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			// Unlike receberExerciciosPorTipo and the navigation methods, this class name match
			// ignores case.
			if(exercicio.getClass().getSimpleName().equalsIgnoreCase(subPlanoTreino) && exercicio.getPlano() == plano){
				
				listaExercicios.add(exercicio);
			}
		}
		
		return listaExercicios;
	}
	
	public SubPlanoTreino receberExerciciosPelaSequencia(String nomeClasse, char plano, String sequencia){
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			if(exercicio.getClass().getSimpleName().equalsIgnoreCase(nomeClasse) && exercicio.getPlano() == plano && exercicio.getSequencia().equalsIgnoreCase(sequencia)){
				
				return exercicio;
			}
		}
		
		return null;
	}
	
	public SubPlanoTreino receberExerciciosPelaSequenciaNome(String nomeClasse, String nome, String sequencia){
		Iterator<SubPlanoTreino> it = planoTreino.iterator();
		
		while(it.hasNext()){
			
			SubPlanoTreino exercicio = it.next();
			// Does not filter by plan, so the first exercise from any plan with this class, name
			// and sequence is returned.
			if(exercicio.getClass().getSimpleName().equalsIgnoreCase(nomeClasse) && exercicio.getNome().equalsIgnoreCase(nome) && exercicio.getSequencia().equalsIgnoreCase(sequencia)){

				return exercicio;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Same as receberExerciciosPorIndice: returns by list position and throws
	 * IndexOutOfBoundsException outside 0 to receberTamanho minus 1.
	 */
	public SubPlanoTreino receberExercicioPorId(int indice){
		return planoTreino.get(indice);
	}
	
	//RETURN THE SIZE OF THE PLAN
	public int receberTamanho(){
		return planoTreino.size();
	}
}
