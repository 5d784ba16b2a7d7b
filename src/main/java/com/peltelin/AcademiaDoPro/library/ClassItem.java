/*
 * Data holder for one group class, with public fields that callers read and write directly. Each
 * of the three constructors fills a different subset of fields. Fields a constructor leaves out
 * keep Java's defaults (null or 0), and aulaReservada always starts at 0.
 */
package com.peltelin.AcademiaDoPro.library;

import android.graphics.Bitmap;

public class ClassItem {

    public String nomeAula;
    public String horas;
    public String local;
    public String professor;
    public int numVagasOcupadas;
    public int numVagasTotal;
    public String duracao;
    public String horaProximaAula;
    public int idAula;

    public int numVagasPreOcupadas;
    public int numVagasPreOcupadasTotal;

    public int aulaReservada = 0; /// default

    public int idReservasAtividadesGrupo;

    public Bitmap imagem;
    public String nome_imagem;
    public String descricaoCurta; //short description
    public String descricaoLonga; //long description

    /**
     * Does not set the pre-occupied counts, the reservation id or the image fields, so they stay
     * at 0 or null.
     */
    public ClassItem(String nomeAula, int id, String descricaoCurta, String descricaoLonga, String horas, String professor, String local, int numVagasOcupadas, int numVagasTotal, String duracao) {
        this.nomeAula = nomeAula;
        this.idAula = id;
        this.descricaoCurta = descricaoCurta;
        this.descricaoLonga = descricaoLonga;
        this.horas = horas;
        this.professor = professor;
        this.local = local;
        this.numVagasOcupadas = numVagasOcupadas;
        this.numVagasTotal = numVagasTotal;
        this.duracao = duracao;
    }

    /**
     * Only the name, image name, bitmap and next-class time are set; horas, professor, local and
     * the vacancy counts stay null or 0.
     */
    public ClassItem(String nomeAulas, String nomeImagem, Bitmap imagem, String horasPAula) {
        this.nomeAula = nomeAulas;
        this.nome_imagem = nomeImagem;
        this.imagem = imagem;
        this.horaProximaAula = horasPAula;
    }

    // as horas ficam apenas com "HH:mm"
    public ClassItem(String nomeAulas, String horas, String professor, String local, int numVagasOcupadas, int numVagasTotal, int numVagasPreOcupadas, int numVagasPreOcupadasTotal, int idAulas, String duracao, int idReservasAtividadesGrupo) {
        this.nomeAula = nomeAulas;
        // Keeps the first five characters, so "18:30:00" becomes "18:30"; a shorter string throws
        // StringIndexOutOfBoundsException and null throws NullPointerException.
        this.horas = horas.substring(0, 5);
        this.professor = professor;
        this.local = local;
        this.numVagasOcupadas = numVagasOcupadas;
        this.numVagasTotal = numVagasTotal;
        this.idAula = idAulas;
        this.duracao = duracao;
        this.numVagasPreOcupadas = numVagasPreOcupadas;
        this.numVagasPreOcupadasTotal = numVagasPreOcupadasTotal;
        this.idReservasAtividadesGrupo = idReservasAtividadesGrupo;
    }


    public void setImagem(Bitmap image) {
        this.imagem = image;
    }

    public Bitmap getImagem() {
        return this.imagem;
    }


}
