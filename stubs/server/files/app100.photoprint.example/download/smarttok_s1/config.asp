<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <update_version>1</update_version>
  <fenralix_product_option>
    <option book_size="1.5x1.5" product_count="1"/>
    <preview masking_img="tok_mask.png" background_img="tok_bg.png"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>smarttok</book_type><book_size>1.5x1.5</book_size><version>1</version><size>1</size><name>Round</name><book_content>tok_round</book_content><origin_price>9000</origin_price><sale_price>8000</sale_price><need_img>1</need_img><code>basic</code><book_mm>38x38</book_mm><item type="page" xml="tok_round.xml" thumb="tok_round.png"/></product>
  </fenralix_product_list>
</fenralix>
