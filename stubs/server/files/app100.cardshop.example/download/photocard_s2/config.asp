<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <fenralix_product_option>
    <option_page>
      <option book_size="3x5" product_count="2" origin_price="6000" sale_price="5000" selected="1"/>
      <option book_size="3x5" product_count="4" origin_price="10000" sale_price="9000" selected="0"/>
    </option_page>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>photocard</book_type><name>Photo card</name><size>1</size><version>1</version><book_content>card_basic</book_content><need_img>1</need_img><item xml="card_basic.xml" thumb="card_basic.png"/></product>
  </fenralix_product_list>
</fenralix>
