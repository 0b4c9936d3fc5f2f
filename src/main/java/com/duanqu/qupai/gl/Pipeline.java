/*
 * An immutable pairing of a Program, built through Builder.
 */
package com.duanqu.qupai.gl;

public final class Pipeline{

    public static final class Builder{

        private Program _Program;

        public Builder setProgram(Program program){
            _Program = program;
            return this;
        }

        public Pipeline get(){

            return new Pipeline(this);
        }
    }

    public final Program program;

    Pipeline(Builder pb){
        this.program = pb._Program;
    }

}
