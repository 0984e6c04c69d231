package com.galvovex.enp.dataportal.Mapping;

public class MappingFactory {
	private MappingFactory(){}
	/**
	 * Returns NormalArticleMapping for type 1, PaperMapping for type 2, and null otherwise.
	 */
	public static Mapping getMapping(int type){
		if(type== Mapping.普通稿件)
			return  new NormalArticleMapping();
		else if(type==Mapping.电子报稿件)
			return new PaperMapping();
		return null;
	}
}
