<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <fenralix_product_option>
    <option_page>
      <option book_size="55x85" product_count="2" origin_price="7000" sale_price="6000" selected="1"/>
      <option book_size="55x85" product_count="4" origin_price="12000" sale_price="11000" selected="0"/>
    </option_page>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>transparency_card</book_type><name>Clear card</name><size>1</size><version>1</version><book_content>clear_basic</book_content><need_img>1</need_img><item xml="clear_basic.xml" thumb="clear_basic.png"/></product>
  </fenralix_product_list>
</fenralix>
